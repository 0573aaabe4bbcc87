/*
 * Shows a news screen made of a toolbar, a tab strip and a swipeable pager with eight fixed
 * sections, each kept or dropped by its own boolean preference, which defaults to on. ThemeUtils
 * toolbar styling is applied on view creation, resume, menu visibility and unhiding. All of these
 * except resume also make the toolbar the activity's support action bar. Toolbar menu clicks go to
 * a listener held through a weak reference set by setCallbackRef, and scrollToTop passes on to
 * child fragments that are Refreshable. NewsPagerAdapter keeps tabs sorted by a fixed page number,
 * so their order stays the same whichever tabs are hidden.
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
import com.alsarex.kontakt.activity.FavouritesActivity
import com.alsarex.kontakt.activity.SearchActivity
import com.alsarex.kontakt.fragment.news.FeedsTab
import com.alsarex.kontakt.fragment.news.FriendsTab
import com.alsarex.kontakt.fragment.news.GroupsTab
import com.alsarex.kontakt.fragment.news.MagazinesTab
import com.alsarex.kontakt.fragment.news.NewsTab
import com.alsarex.kontakt.fragment.news.PhotosTab
import com.alsarex.kontakt.fragment.news.RecommendsTab
import com.alsarex.kontakt.fragment.news.StoriesTab
import com.alsarex.kontakt.listeners.CallbackHolder
import ui.callback.MenuClickListener
import com.alsarex.kontakt.listeners.Refreshable
import app.kontakt.extensions.startFragmentActivity
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.ui.view.ToolbarIncognitoView
import app.util.PrefsHelper
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap

/**
 * News fragment
 */
class NewsFragment : Fragment(), Refreshable, CallbackHolder {

    /**
     * Filled by ButterKnife.bind in onCreateView. Reading any of these three lateinit views
     * earlier throws, which is why the other callbacks check view first.
     */
    @BindView(R.id.tab_layout)
    lateinit var mTabLayout: TabLayout
    @BindView(R.id.toolbar)
    lateinit var mToolbar: ToolbarIncognitoView
    @BindView(R.id.view_pager)
    lateinit var mViewPager: ViewPager
    /**
     * Looked up by id rather than bound, and null if the layout has no such view. ThemeUtils and
     * scrollToTop both receive it as nullable.
     */
    private var appBar: AppBarLayout? = null
    /**
     * With retainInstance this field outlives the view. onViewCreated replaces it whenever the new
     * ViewPager has no adapter.
     */
    private var pagerAdapter: NewsPagerAdapter? = null
    /**
     * Only emptied by clearCache in this class; null means there is nothing to clear.
     */
    private var cache: HashMap<Any, Any>? = null
    /**
     * Weak, so this fragment does not keep the menu listener alive. Once the referent is
     * collected, toolbar menu clicks do nothing.
     */
    private var callbackRef: WeakReference<MenuClickListener>? = null

    override fun onResume() {
        super.onResume()
        // The view check keeps the lateinit toolbar views from being read when no view exists.
        if (view != null) {
            // Only a MainActivity host gets navigation item 2 selected; other hosts are skipped.
            if (activity is MainActivity) (activity as MainActivity).selectNavigationItem(2)
            context?.let {
                ThemeUtils.applyToolbarTheme(
                    context = it,
                    appBarLayout = appBar,
                    toolbar = mToolbar,
                    tabLayout = mTabLayout
                )
            }
        }
    }

    /**
     * Expands the app bar first so the toolbar is visible. It then asks each child fragment that
     * implements Refreshable to scroll; this includes the pager's tabs, which FragmentPagerAdapter
     * adds to childFragmentManager.
     */
    override fun scrollToTop() {
        appBar?.setExpanded(true)
        for (fragment in childFragmentManager.fragments) {
            if (fragment is Refreshable) {
                fragment.scrollToTop()
            }
        }
    }

    /**
     * Read at click time rather than captured, so a later setCallbackRef takes effect on the
     * existing toolbar listener.
     */
    fun getCallbackRef() = callbackRef

    override fun setCallbackRef(callback: WeakReference<MenuClickListener>?) {
        callbackRef = callback
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Both handled actions fall through to return true, consuming the event; other ids get
            // the default handling.
            R.id.action_global_search -> startFragmentActivity(SearchActivity::class.java)
            R.id.action_favourite -> startFragmentActivity(FavouritesActivity::class.java)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, the framework never calls onCreateOptionsMenu and main_menu is not shown.
        setHasOptionsMenu(true)
        // Keeps this instance, with pagerAdapter and callbackRef, across configuration changes,
        // while its view is still destroyed and rebuilt.
        retainInstance = true
    }

    /**
     * Paging hosts may call this before onCreateView, so the view check protects the lateinit
     * views. The navigation selection below needs only the activity and runs without that check.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible && view != null) {
            setHasOptionsMenu(true)
            if (activity is AppCompatActivity) (activity as AppCompatActivity).setSupportActionBar(mToolbar)
            context?.let {
                ThemeUtils.applyToolbarTheme(
                    context = it,
                    appBarLayout = appBar,
                    toolbar = mToolbar,
                    tabLayout = mTabLayout
                )
            }
        }
        if (menuVisible && activity is MainActivity) {
            (activity as MainActivity).selectNavigationItem(2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        val view = inflater.inflate(R.layout.fragment_news, container, false)

        // Must run before any use of mToolbar, mTabLayout or mViewPager.
        ButterKnife.bind(this, view)
        appBar = view.findViewById<View>(R.id.appbar) as AppBarLayout?

        if (activity is AppCompatActivity) (activity as AppCompatActivity).setSupportActionBar(mToolbar)
        context?.let {
            ThemeUtils.applyToolbarTheme(
                context = it,
                appBarLayout = appBar,
                toolbar = mToolbar,
                tabLayout = mTabLayout
            )
        }
        // Goes through getCallbackRef on every click, so a null or cleared reference simply drops
        // the click.
        mToolbar.setOnMenuClickListener {
            getCallbackRef()?.get()?.onMenuClick()
        }

        return view
    }

    /**
     * Called when a transaction hides or shows this fragment without destroying it. Showing it
     * again restores the support action bar and theme, which another fragment may have replaced.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && activity is MainActivity) {
            (activity as MainActivity).selectNavigationItem(2)
        }
        if (!hidden && view != null) {
            setHasOptionsMenu(true)
            if (activity is AppCompatActivity) (activity as AppCompatActivity).setSupportActionBar(mToolbar)
            if (context != null) ThemeUtils.applyToolbarTheme(
                context = context!!,
                appBarLayout = appBar,
                toolbar = mToolbar,
                tabLayout = mTabLayout
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).setSupportActionBar(mToolbar)
        }
        if (context != null) {
            ThemeUtils.applyToolbarTheme(
                context = context!!,
                appBarLayout = appBar,
                toolbar = mToolbar,
                tabLayout = mTabLayout
            )
            // Each key defaults to true, so with no stored values all eight tabs are shown.
            val showNews = PrefsHelper.getScopedBoolean(context!!.applicationContext, "title_news", true)
            val showStories = PrefsHelper.getScopedBoolean(context!!.applicationContext, "title_stories", true)
            val showMagazines = PrefsHelper.getScopedBoolean(context!!.applicationContext, "title_magazines", true)
            val showRecommend = PrefsHelper.getScopedBoolean(context!!.applicationContext, "title_recommend", true)
            val showFriends = PrefsHelper.getScopedBoolean(context!!.applicationContext, "title_friends", true)
            val showGroups = PrefsHelper.getScopedBoolean(context!!.applicationContext, "title_groups", true)
            val showPhotos = PrefsHelper.getScopedBoolean(context!!.applicationContext, "title_photos", true)
            val showFeeds = PrefsHelper.getScopedBoolean(context!!.applicationContext, "title_newsfeeds", true)
            // A retained instance still gets a new ViewPager after recreation, so a new adapter is
            // built whenever the pager has none.
            if (mViewPager.adapter == null) {
                pagerAdapter = NewsPagerAdapter(childFragmentManager)
                mViewPager.adapter = pagerAdapter
            }
            // The as? cast yields null if the pager holds another adapter type, and then every
            // addPage and removePage below is skipped.
            val adapter = mViewPager.adapter as? NewsPagerAdapter
            // Page numbers 0 to 7 fix tab order; they are not pager positions. A tab is added when
            // its preference is on and its page is absent; in every other case removePage runs.
            // For example, with stories and photos turned off, pages 0, 2, 3, 4, 5 and 7 sit at
            // positions 0 to 5.
            if (showNews && (adapter == null || !adapter.hasPage(0))) {
                adapter?.addPage(fragment = NewsTab(), page = 0, title = getString(R.string.title_news_news))
            } else adapter?.removePage(0)
            if (showStories && (adapter == null || !adapter.hasPage(1))) {
                adapter?.addPage(fragment = StoriesTab(), page = 1, title = getString(R.string.title_news_stories))
            } else adapter?.removePage(1)
            if (showMagazines && (adapter == null || !adapter.hasPage(2))) {
                adapter?.addPage(fragment = MagazinesTab(), page = 2, title = getString(R.string.title_news_magazines))
            } else adapter?.removePage(2)
            if (showRecommend && (adapter == null || !adapter.hasPage(3))) {
                adapter?.addPage(fragment = RecommendsTab(), page = 3, title = getString(R.string.title_news_recommends))
            } else adapter?.removePage(3)
            if (showFriends && (adapter == null || !adapter.hasPage(4))) {
                adapter?.addPage(fragment = FriendsTab(), page = 4, title = getString(R.string.title_news_friends))
            } else adapter?.removePage(4)
            if (showGroups && (adapter == null || !adapter.hasPage(5))) {
                adapter?.addPage(fragment = GroupsTab(), page = 5, title = getString(R.string.groups))
            } else adapter?.removePage(5)
            if (showPhotos && (adapter == null || !adapter.hasPage(6))) {
                adapter?.addPage(fragment = PhotosTab(), page = 6, title = getString(R.string.title_news_photos))
            } else adapter?.removePage(6)
            if (showFeeds && (adapter == null || !adapter.hasPage(7))) {
                adapter?.addPage(fragment = FeedsTab(), page = 7, title = getString(R.string.title_news_feeds))
            } else adapter?.removePage(7)
            // Makes the pager read getCount again after the pages have changed.
            mViewPager.adapter?.notifyDataSetChanged()
        }
        // Keeps one page on each side of the current page attached.
        mViewPager.offscreenPageLimit = 1
        // Runs after the pages are in place, because TabLayout builds one tab per page from
        // getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.main_menu, menu)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties cache whenever the view goes, while the retained instance itself lives on.
        clearCache()
    }

    fun clearCache() {
        cache?.clear()
    }

    /**
     * PagerAdapter
     */
    inner class NewsPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {

        /**
         * fragments and titles are parallel lists sorted by the page number stored as each pair's
         * second value. Every change touches both lists at the same position, so getItem and
         * getPageTitle stay aligned.
         */
        private val fragments = ArrayList<Pair<Fragment, Int>>()
        private val titles = ArrayList<Pair<String, Int>>()

        /**
         * position is the pager position, not the page number.
         */
        override fun getItem(position: Int) = fragments[position].first

        override fun getCount() = fragments.size

        fun hasPage(page: Int): Boolean {
            // Linear scan that compares page numbers, not positions.
            for (position in 0 until fragments.size) if (page == fragments[position].second) return true
            return false
        }

        /**
         * Finds the first entry with this page number and removes it from both lists. An absent
         * page leaves both lists unchanged.
         */
        fun removePage(page: Int) {
            var position = -1
            for (pos in 0 until fragments.size) {
                if (page == fragments[pos].second) {
                    position = pos
                    break
                }
            }
            if (position >= 0) {
                fragments.removeAt(position)
                titles.removeAt(position)
            }
        }

        // Inserts before the first page with a larger index, otherwise appends
        fun addPage(fragment: Fragment, page: Int, title: String) {
            // Example: with pages 0, 2 and 5 present, adding 3 passes 0 and 2, stops at 5 with
            // position 2, and gives 0, 2, 3, 5. Adding 6 finds no larger page and is appended.
            var position = -1
            var match = -1
            for (pos in 0 until fragments.size) {
                if (page >= fragments[pos].second) {
                    if (page == fragments[pos].second) {
                        match = pos
                        break
                    }
                } else {
                    position = pos
                    break
                }
            }
            if (position == -1) {
                fragments.add(Pair(fragment, page))
                titles.add(Pair(title, page))
            } else if (position >= 0) {
                fragments.add(position, Pair(fragment, page))
                titles.add(position, Pair(title, page))
            } else if (match != -1) {
                fragments[match] = Pair(fragment, page)
                titles[match] = Pair(title, page)
            }
        }

        /**
         * Read by TabLayout.setupWithViewPager to label each tab.
         */
        override fun getPageTitle(position: Int) = titles[position].first
    }
}
