/*
 * Builds the news screen: a tabbed ViewPager whose pages come from eight per-tab preference flags,
 * plus a toolbar that becomes the activity's support action bar. onCreateView binds the views,
 * onViewCreated fills a NewsPagerAdapter that keeps (fragment, position) pairs sorted by position,
 * and tabLayout.setupWithViewPager turns the adapter's titles into tabs. Whenever the fragment is
 * shown again (visible hint, resume, unhidden) it re-installs the toolbar, reapplies the app bar
 * colours and asks MainActivity to select tab 2. Refresh requests fan out to child fragments, and
 * toolbar menu clicks go to a weakly held MenuClickListener.
 */
package app.settings

import android.os.Build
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

import com.alsarex.kontakt.MainActivity
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.FavouritesActivity
import com.alsarex.kontakt.activity.LikedActivity
import com.alsarex.kontakt.activity.SearchActivity
import com.alsarex.kontakt.post.notification.permission.ui.TiramisuNotificationPermissionController
import com.alsarex.kontakt.ui.view.ToolbarIncognitoView
import com.alsarex.kontakt.utils.StoryUploadHandler
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

import app.feed.FeedsFragment
import app.feed.FriendsFragment
import app.feed.GroupsNewsTabFragment
import app.feed.MagazineFragment
import app.feed.NewsfeedFragment
import app.feed.PhotosFragment
import app.feed.RecommendFragment
import app.feed.StoriesTabFragment

import app.util.PrefsHelper


import app.kontakt.extensions.applyAppBarColor
import app.kontakt.extensions.startFragmentActivity

import ui.callback.MenuClickListener
import ui.callback.RefreshListener
import ui.callback.WeakListenerHolder

import java.lang.ref.WeakReference

/**
 * Acts as a RefreshListener for its parent and as a WeakListenerHolder, so a menu-click listener
 * can be registered without this fragment keeping it alive.
 */
class NewsFragment : Fragment(), RefreshListener, WeakListenerHolder {
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var toolbar: ToolbarIncognitoView
    private lateinit var appBarLayout: AppBarLayout
    /**
     * Set only when onViewCreated finds the pager without an adapter; onViewCreated itself reads
     * the adapter back from viewPager rather than from this field.
     */
    private var pagerAdapter: NewsPagerAdapter? = null

    /**
     * Must be set through setStoryUploadHandler before onViewCreated, because the news and stories
     * tabs read it there and reading an unassigned lateinit throws.
     */
    private lateinit var storyUploadHandler: StoryUploadHandler

    fun setStoryUploadHandler(handler: StoryUploadHandler) {
        storyUploadHandler = handler
    }

    /**
     * Each tab's slot number (0 to 7 in onViewCreated) is stored beside its fragment and title, so
     * tabs keep a fixed order whichever ones are turned off.
     */
    inner class NewsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * fragments and titles are always changed together at the same index, so
         * getPageTitle(position) stays matched to getItem(position).
         */
        private val fragments = ArrayList<Pair<Fragment, Int>>()
        private val titles = ArrayList<Pair<String, Int>>()

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position].first
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position].first
        }

        // Keeps the tabs ordered by their position
        fun addFragment(fragment: Fragment, position: Int, title: String) {
            // atIndex is the first entry with a larger position, and the new pair is inserted
            // there. Example: with positions [0, 2, 5], adding 3 stops at index 2 and gives [0, 2,
            // 3, 5]; adding 6 finds nothing larger and appends.
            var atIndex = -1
            var replaceAtIndex: Int = -1
            for (i in 0 until fragments.size) {
                if (position < fragments[i].second) {
                    atIndex = i
                    break
                } else if (position == fragments[i].second) {
                    replaceAtIndex = i
                    break
                }
            }
            if (atIndex == -1) { // No bigger exists
                fragments.add(Pair(fragment, position))
                titles.add(Pair(title, position))
            } else if (atIndex >= 0) {
                fragments.add(atIndex, Pair(fragment, position))
                titles.add(atIndex, Pair(title, position))
            } else if (replaceAtIndex != -1) {
                fragments[replaceAtIndex] = Pair(fragment, position)
                titles[replaceAtIndex] = Pair(title, position)
            }
        }

        /**
         * Scans by slot number, not by list index; onViewCreated uses it so that a slot is added
         * only when it is absent.
         */
        fun containsPosition(position: Int): Boolean {
            for (i in 0 until fragments.size) {
                if (position == fragments[i].second) {
                    return true
                }
            }
            return false
        }

        /**
         * A slot that is not present leaves both lists untouched, so removing a tab that was never
         * added does nothing.
         */
        fun removePosition(position: Int) {
            var atIndex = -1
            for (i in 0 until fragments.size) {
                if (position == fragments[i].second) {
                    atIndex = i
                    break
                }
            }
            if (atIndex >= 0) {
                fragments.removeAt(atIndex)
                titles.removeAt(atIndex)
            }
        }
    }

    /**
     * Set by registerListener and held weakly; once the listener is collected or was never
     * registered, toolbar menu clicks have no effect.
     */
    var callbackRef: WeakReference<MenuClickListener>? = null
        private set

    /**
     * Touches the toolbar only once the view exists, since toolbar, appBarLayout and tabLayout are
     * lateinit and bound in onCreateView.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && view != null) {
            setHasOptionsMenu(true)
            (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
            context?.let { it.applyAppBarColor(appBarLayout, toolbar, tabLayout) }
        }
        // Runs whether or not the view exists, passing index 2 to MainActivity.selectTab.
        if (isVisibleToUser && activity is MainActivity) {
            (activity as MainActivity).selectTab(2)
        }
    }

    override fun onResume() {
        super.onResume()
        // Resets the "activity_stack_start" preference to 0 on every resume.
        context?.run { PrefsHelper.putInt(this, "activity_stack_start", 0) }
        if (view != null) {
            if (activity is MainActivity) {
                (activity as MainActivity).selectTab(2)
            }
            context?.let { it.applyAppBarColor(appBarLayout, toolbar, tabLayout) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        // Filling the pager runs only with a non-null context; without one, the pager still gets
        // its offscreen limit and tab binding below, but no pages.
        context?.let {
            it.applyAppBarColor(appBarLayout, toolbar, tabLayout)

            val appContext = it.applicationContext
            // Each flag defaults to true, so a tab shows unless its preference has been turned
            // off.
            val newsTitleVisibility = PrefsHelper.getScopedBoolean(appContext, "title_news", true)
            val storiesTitleVisibility = PrefsHelper.getScopedBoolean(appContext, "title_stories", true)
            val magazinesTitleVisibility = PrefsHelper.getScopedBoolean(appContext, "title_magazines", true)
            val recommendTitleVisibility = PrefsHelper.getScopedBoolean(appContext, "title_recommend", true)
            val friendsTitleVisibility = PrefsHelper.getScopedBoolean(appContext, "title_friends", true)
            val groupsTitleVisibility = PrefsHelper.getScopedBoolean(appContext, "title_groups", true)
            val photosTitleVisibility = PrefsHelper.getScopedBoolean(appContext, "title_photos", true)
            val newsFeedsTitleVisibility = PrefsHelper.getScopedBoolean(appContext, "title_newsfeeds", true)

            // The view is rebuilt by each onCreateView, so this normally creates a fresh adapter
            // bound to childFragmentManager.
            if (viewPager.adapter == null) {
                pagerAdapter = NewsPagerAdapter(childFragmentManager)
                viewPager.adapter = pagerAdapter
            }
            val adapter = viewPager.adapter as? NewsPagerAdapter

            fun addNewsFeedsFragmentOrRemoveTab() {
                if (newsTitleVisibility && adapter?.containsPosition(0) != true) {
                    var newsFeedFragment: NewsfeedFragment?
                    val foundFragments = childFragmentManager.fragments
                    // Reuses a NewsfeedFragment that the child FragmentManager already holds, such
                    // as a restored one, instead of creating a second one.
                    newsFeedFragment = foundFragments.firstOrNull { it is NewsfeedFragment } as? NewsfeedFragment
                    if (newsFeedFragment == null) {
                        newsFeedFragment = NewsfeedFragment()
                    }
                    // This is where storyUploadHandler must already be set; see the field.
                    newsFeedFragment.storyUploadHandler = storyUploadHandler
                    adapter?.addFragment(newsFeedFragment, 0, getString(R.string.title_news_news))
                } else {
                    // The else branch calls removePosition(0), which does nothing when slot 0 is
                    // absent.
                    adapter?.removePosition(0)
                }
            }

            addNewsFeedsFragmentOrRemoveTab()

            // Notification permission
            if (Build.VERSION.SDK_INT >= 33) {
                // The controller is created only on API 33 and later, with this fragment, the view
                // lifecycle and the context.
                TiramisuNotificationPermissionController(this, viewLifecycleOwner.lifecycle, it)
            }

            fun addStoriesFragmentOrRemoveTab() {
                if (storiesTitleVisibility && adapter?.containsPosition(1) != true) {
                    var storiesFragment: StoriesTabFragment?
                    val foundFragments = childFragmentManager.fragments
                    // Same reuse as the news tab: an existing StoriesTabFragment is taken from the
                    // child FragmentManager.
                    storiesFragment = foundFragments.firstOrNull { it is StoriesTabFragment } as? StoriesTabFragment
                    if (storiesFragment == null) {
                        storiesFragment = StoriesTabFragment()
                    }
                    storiesFragment.storyUploadHandler = storyUploadHandler
                    adapter?.addFragment(storiesFragment, 1, getString(R.string.title_news_stories))
                } else {
                    adapter?.removePosition(1)
                }
            }

            addStoriesFragmentOrRemoveTab()

            fun addMagazinesFragmentOrRemoveTab() {
                if (magazinesTitleVisibility && adapter?.containsPosition(2) != true) {
                    // Unlike slots 0 and 1, slots 2 to 7 always construct a new fragment instead
                    // of looking for an existing one.
                    adapter?.addFragment(MagazineFragment(), 2, getString(R.string.title_news_magazines))
                } else {
                    adapter?.removePosition(2)
                }
            }

            addMagazinesFragmentOrRemoveTab()

            fun addRecommendedFragmentOrRemoveTab() {
                if (recommendTitleVisibility && adapter?.containsPosition(3) != true) {
                    adapter?.addFragment(RecommendFragment(), 3, getString(R.string.title_news_recommends))
                } else {
                    adapter?.removePosition(3)
                }
            }

            addRecommendedFragmentOrRemoveTab()

            fun addFriendsFragmentOrRemoveTab() {
                if (friendsTitleVisibility && adapter?.containsPosition(4) != true) {
                    adapter?.addFragment(FriendsFragment(), 4, getString(R.string.title_news_friends))
                } else {
                    adapter?.removePosition(4)
                }
            }

            addFriendsFragmentOrRemoveTab()

            fun addGroupsFragmentOrRemoveTab() {
                if (groupsTitleVisibility && adapter?.containsPosition(5) != true) {
                    adapter?.addFragment(GroupsNewsTabFragment(), 5, getString(R.string.groups))
                } else {
                    adapter?.removePosition(5)
                }
            }

            addGroupsFragmentOrRemoveTab()

            fun addPhotosFragmentOrRemoveTab() {
                if (photosTitleVisibility && adapter?.containsPosition(6) != true) {
                    adapter?.addFragment(PhotosFragment(), 6, getString(R.string.title_news_photos))
                } else {
                    adapter?.removePosition(6)
                }
            }

            addPhotosFragmentOrRemoveTab()

            fun addNewsfeedsFragmentOrRemoveTab() {
                if (newsFeedsTitleVisibility && adapter?.containsPosition(7) != true) {
                    adapter?.addFragment(FeedsFragment(), 7, getString(R.string.title_news_feeds))
                } else {
                    adapter?.removePosition(7)
                }
            }

            addNewsfeedsFragmentOrRemoveTab()

            // A single notification after all eight slots have been added or removed makes the
            // pager re-read its count, items and titles.
            viewPager.adapter?.notifyDataSetChanged()
        }

        // Keeps one page on each side of the current page alive.
        viewPager.offscreenPageLimit = 1

        // Builds the tabs from getPageTitle, so this must come after the adapter setup above.
        tabLayout.setupWithViewPager(viewPager)
    }

    override fun registerListener(listener: WeakReference<MenuClickListener>?) {
        callbackRef = listener
    }

    /**
     * Expands the app bar, then passes the refresh to every child fragment that implements
     * RefreshListener and skips the rest.
     */
    override fun onRefresh() {
        appBarLayout.setExpanded(true)
        val foundFragments = childFragmentManager.fragments
        for (foundFragment in foundFragments) {
            (foundFragment as? RefreshListener)?.onRefresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Retaining the instance keeps fields such as storyUploadHandler and callbackRef across
        // configuration changes while the views are rebuilt.
        setRetainInstance(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.main_menu, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The four lateinit views are bound here, and every later method that touches them depends
        // on this having run.
        val view = inflater.inflate(R.layout.fragment_news, container, false)

        tabLayout = view.findViewById(R.id.tabs)
        viewPager = view.findViewById(R.id.viewpager)
        toolbar = view.findViewById(R.id.toolbar)
        appBarLayout = view.findViewById(R.id.appbar)

        setHasOptionsMenu(true)
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        context?.run { this.applyAppBarColor(appBarLayout, toolbar, tabLayout) }
        // Sends toolbar menu clicks to the weakly held listener through onMenuClick.
        toolbar.setOnMenuClickListener { onMenuClick(this, it) }

        return view
    }

    private fun onMenuClick(newsFragment: NewsFragment, view: View?) {
        newsFragment.callbackRef?.get()?.onMenuClick()
    }

    override fun onHiddenChanged(v: Boolean) {
        super.onHiddenChanged(v)
        // v is true while hidden, so both blocks run only when the fragment is shown again.
        if (!v && activity is MainActivity) {
            (activity as MainActivity).selectTab(2)
        }
        if (!v && view != null) {
            setHasOptionsMenu(true)
            (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
            context?.let { it.applyAppBarColor(appBarLayout, toolbar, tabLayout) }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The three handled items each open an activity and return true; any other id falls
            // through to super.
            R.id.action_global_search -> startFragmentActivity(SearchActivity::class.java)
            R.id.action_liked -> startFragmentActivity(LikedActivity::class.java)
            R.id.action_favourite -> {
                startFragmentActivity(FavouritesActivity::class.java)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
