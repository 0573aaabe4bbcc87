/*
 * Hosts a three-page tabbed screen: it finds the toolbar, app bar, tab strip and pager in its
 * layout, fills the pager with three child fragments and links the tabs to it. The pager adapter
 * is built once per fragment instance and reused when the view is rebuilt. Whenever the fragment
 * shows again, through onResume or onHiddenChanged, it reinstalls its toolbar as the action bar
 * and reapplies the app bar colours. Refresh requests go to every attached child fragment that
 * implements RefreshListener, and toolbar menu clicks go to a weakly held listener set through
 * registerListener.
 */
package app.settings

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
import answers.AnswersCommentsFragment
import answers.AnswersTabFragment
import answers.AnswersWatchingFragment
import app.kontakt.extensions.applyAppBarColor
import app.util.PrefsHelper
import com.alsarex.kontakt.MainActivity
import com.alsarex.kontakt.R
import com.alsarex.kontakt.ui.view.ToolbarIncognitoView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import java.lang.ref.WeakReference
import ui.callback.MenuClickListener
import ui.callback.RefreshListener
import ui.callback.WeakListenerHolder

class AnswersFragment : Fragment(), RefreshListener, WeakListenerHolder {

    private lateinit var mTabLayout: TabLayout
    private lateinit var mViewPager: ViewPager
    private lateinit var mToolbar: ToolbarIncognitoView
    private lateinit var mAppBarLayout: AppBarLayout

    private var pagerAdapter: AnswersPagerAdapter? = null
    private var menu: Menu? = null
    /**
     * Held weakly so this fragment does not keep the registered listener alive; it stays null
     * until registerListener is called.
     */
    private var listenerRef: WeakReference<MenuClickListener>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the framework would not call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.answers_menu, menu)
        this.menu = menu

        val moreItem = menu.findItem(R.id.action_more)
        val searchItem = menu.findItem(R.id.action_search)

        // Both items are inflated but hidden; the ?. calls skip an item that findItem did not
        // find.
        moreItem?.isVisible = false
        searchItem?.isVisible = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_answers, container, false)
        mAppBarLayout = view.findViewById(R.id.appbar)
        mToolbar = view.findViewById(R.id.toolbar)
        mTabLayout = view.findViewById(R.id.tabs)
        mViewPager = view.findViewById(R.id.viewpager)


        // The toolbar becomes the action bar, and gets its menu click handler, only when the host
        // is an AppCompatActivity.
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).setSupportActionBar(mToolbar)
            mToolbar.setOnMenuClickListener { view -> onMenuClick(this, view) }
        }
        this.context?.applyAppBarColor(mAppBarLayout, mToolbar, mTabLayout)

        // pagerAdapter outlives the view, so a later onCreateView reuses the same three pages and
        // titles instead of adding them again and duplicating tabs.
        if (pagerAdapter == null) {
            pagerAdapter = AnswersPagerAdapter(childFragmentManager)
            pagerAdapter?.addFragment(AnswersTabFragment(), getString(R.string.title_answers))
            pagerAdapter?.addFragment(AnswersCommentsFragment(), getString(R.string.answers_comments))
            pagerAdapter?.addFragment(AnswersWatchingFragment(), getString(R.string.answers_watching))
        }
        mViewPager.adapter = pagerAdapter
        // Keeps one page on each side of the current one alive, so from the middle page both
        // others stay created.
        mViewPager.offscreenPageLimit = 1

        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL)
        mTabLayout.setupWithViewPager(mViewPager)
        // setupWithViewPager installs its own tab listener; clearing all listeners and then adding
        // PagerTabListener leaves one listener that moves the pager when a tab is selected.
        mTabLayout.clearOnTabSelectedListeners()

        mTabLayout.addOnTabSelectedListener(PagerTabListener(mViewPager))

        return view
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            (this.activity as? MainActivity)?.selectTab(11)
        }

        // The lateinit views are assigned only in onCreateView, so the view check keeps them from
        // being read before they exist.
        if (!hidden && this.view != null) {
            (this.activity as? AppCompatActivity)?.setSupportActionBar(mToolbar)
            this.context?.applyAppBarColor(mAppBarLayout, mToolbar, mTabLayout)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_more -> {
                true
            }
            R.id.action_search -> {
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * If no listener was registered or it has been garbage collected, the click is dropped.
     */
    private fun onMenuClick(fragment: AnswersFragment, view: View) {
        fragment.getListener()?.get()?.onMenuClick()
    }

    /**
     * Fragments and titles sit in two parallel lists, so addFragment keeps their indices matched;
     * a position at or past the count throws IndexOutOfBoundsException in getItem or getPageTitle.
     */
    inner class AnswersPagerAdapter(manager: FragmentManager) :
        FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getCount(): Int {
            return mFragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }
    }

    class PagerTabListener(pager: ViewPager) : TabLayout.ViewPagerOnTabSelectedListener(
        pager
    ) {
        override fun onTabSelected(tab: TabLayout.Tab) {
            super.onTabSelected(tab)
        }
    }

    override fun onResume() {
        super.onResume()

        // Stores 1 under "activity_stack_start" through PrefsHelper on every resume.
        this.context?.let { PrefsHelper.putInt(it, "activity_stack_start", 1) }

        if (this.view != null) {
            var activity = this.activity as? MainActivity
            activity?.let { it.selectTab(11) }
            this.context?.applyAppBarColor(mAppBarLayout, mToolbar, mTabLayout)
        }
    }

    fun getListener(): WeakReference<MenuClickListener>? {
        return listenerRef
    }

    override fun registerListener(listener: WeakReference<MenuClickListener>?) {
        listenerRef = listener
    }

    /**
     * Expands the app bar, then calls onRefresh on each child fragment currently attached to
     * childFragmentManager that implements RefreshListener; pages the pager has not created yet
     * are not reached.
     */
    override fun onRefresh() {
        mAppBarLayout.setExpanded(true)
        val fragments = childFragmentManager.fragments
        for (fragment in fragments) {
            if (fragment is RefreshListener) fragment.onRefresh()
        }
    }
}
