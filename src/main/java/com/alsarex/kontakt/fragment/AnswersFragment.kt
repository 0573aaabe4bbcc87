/*
 * Shows a three-tab screen: a ViewPager fed by an inner pager adapter holding AnswersMainFragment,
 * AnswersCommentsFragment and AnswersWatchingFragment, with a TabLayout wired to it and a custom
 * toolbar set as the support action bar. The theme is applied to the app bar, toolbar and tabs
 * when the view is created, on resume and when the fragment is shown again, and the activity's
 * navigation selection is updated on resume and on show. Toolbar menu clicks go to a
 * MenuClickListener held only through a weak reference that the owner supplies via setListenerRef.
 * scrollToTop expands the app bar, then forwards the call to each child fragment that is
 * Refreshable.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.MainActivity
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.answers.AnswersCommentsFragment
import com.alsarex.kontakt.fragment.answers.AnswersMainFragment
import com.alsarex.kontakt.fragment.answers.AnswersWatchingFragment
import com.alsarex.kontakt.listeners.CallbackHolder
import ui.callback.MenuClickListener
import com.alsarex.kontakt.listeners.Refreshable
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.ui.view.ToolbarIncognitoView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import java.lang.ref.WeakReference
import java.util.ArrayList

class AnswersFragment : Fragment(), Refreshable, CallbackHolder {

    @BindView(R.id.tab_layout_pager)
    lateinit var mTabLayout: TabLayout

    @BindView(R.id.view_pager)
    lateinit var mViewPager: ViewPager

    @BindView(R.id.toolbar)
    lateinit var mToolbar: ToolbarIncognitoView

    /**
     * onCreateView builds this only while it is null, so the tab fragments are created once per
     * instance of this fragment and reused when the view is recreated.
     */
    private var pagerAdapter: AnswersPagerAdapter? = null
    private var appBarLayout: AppBarLayout? = null
    /**
     * Held weakly so this fragment does not keep the listener alive; clicks are dropped if it was
     * never set or has been collected.
     */
    private var listenerRef: WeakReference<MenuClickListener>? = null

    override fun onResume() {
        super.onResume()
        // Skips theming until onCreateView has run, since reading the lateinit view fields earlier
        // would throw.
        if (view != null) {
            (activity as? MainActivity)?.selectNavigationItem(11)
            context?.let {
                ThemeUtils.applyTheme(it, appBarLayout, mToolbar, mTabLayout)
            }
        }
    }

    override fun scrollToTop() {
        appBarLayout?.setExpanded(true)
        for (fragment in childFragmentManager.fragments)
            if (fragment is Refreshable)
                (fragment as Refreshable).scrollToTop()
    }

    fun getListenerRef(): WeakReference<MenuClickListener>? {
        return listenerRef
    }

    override fun setListenerRef(ref: WeakReference<MenuClickListener>?) {
        listenerRef = ref
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden)
            (activity as? MainActivity)?.selectNavigationItem(11)
        // Makes this toolbar the support action bar again each time the fragment becomes visible.
        if (!hidden && view != null) {
            (activity as? AppCompatActivity)?.setSupportActionBar(mToolbar)
            context?.let {
                ThemeUtils.applyTheme(it, appBarLayout, mToolbar, mTabLayout)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_answers, container, false)
        ButterKnife.bind(this, view)

        // Looked up by hand and nullable, so every use of appBarLayout goes through a safe call.
        appBarLayout = view.findViewById(R.id.appbar) as AppBarLayout?

        activity?.let {
            if (it is AppCompatActivity) {
                it.setSupportActionBar(mToolbar)
                // The listener is read at click time, so a reference set after the view exists
                // still takes effect.
                mToolbar.setOnMenuClickListener { getListenerRef()?.get()?.onMenuClick() }
            }
        }

        context?.let {
            ThemeUtils.applyTheme(it, appBarLayout, mToolbar, mTabLayout)
        }

        if (pagerAdapter == null) {
            pagerAdapter = AnswersPagerAdapter(childFragmentManager)
            pagerAdapter?.addFragment(AnswersMainFragment(), getString(R.string.title_answers))
            pagerAdapter?.addFragment(AnswersCommentsFragment(), getString(R.string.answers_comments))
            pagerAdapter?.addFragment(AnswersWatchingFragment(), getString(R.string.answers_watching))
        }

        mViewPager.adapter = pagerAdapter
        // Keeps one page on each side of the current one; from the middle tab, all three pages
        // stay alive.
        mViewPager.offscreenPageLimit = 1

        mTabLayout.tabGravity = TabLayout.GRAVITY_FILL
        // Tab labels come from the adapter's getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager)
        mTabLayout.a()

        mTabLayout.a(object : TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
            override fun b(tab: TabLayout.Tab) {
                super.b(tab)
            }
        })
        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Consumed with no action; both items are hidden in onCreateOptionsMenu.
            R.id.action_search, R.id.action_more -> {
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.answers_menu, menu)
        val more = menu.findItem(R.id.action_more)
        val search = menu.findItem(R.id.action_search)
        // Safe calls because findItem returns null when the inflated menu has no item with that
        // id.
        more?.isVisible = false
        search?.isVisible = false
    }

    /**
     * Keeps fragments and titles in two parallel lists; addFragment appends to both, so index 0
     * gives the first tab's fragment and title, index 1 the second, and so on.
     */
    inner class AnswersPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val fragmentList = ArrayList<Fragment>()
        private val titleList = ArrayList<String>()

        override fun getCount(): Int {
            return fragmentList.size
        }

        override fun getItem(position: Int): Fragment {
            // Returns the pre-built instance; position must be below getCount or the list lookup
            // throws.
            return fragmentList[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragmentList.add(fragment)
            titleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titleList[position]
        }
    }
}
