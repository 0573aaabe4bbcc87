/*
 * Hosts a two-tab pager of friends (0) and groups (1) for a user id that falls back to
 * APIManager.getUserId(), with a toolbar that doubles as the activity's action bar. Starting
 * arguments pick the tab and, when the fragment is opened from a link, replace the menu button
 * with an up arrow; both arguments are removed once read. The options menu offers search and a
 * sort toggle. The toggle is shown only on the friends tab, and a page-change listener keeps it in
 * step with swipes. Refresh calls and EventBus tab events, received between onStart and onStop,
 * are passed on to the pager and its child fragments.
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
import api.APIManager
import app.data.UnreadCounters
import app.kontakt.extensions.applyAppBarColor
import app.kontakt.extensions.getFriendsSortType
import app.kontakt.extensions.openSearchFriendsGroups
import app.requests.FriendsTabFragment
import app.requests.GroupsTabFragment
import app.util.PrefsHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.events.FriendsGroupsTabEvent
import com.alsarex.kontakt.ui.view.ToolbarIncognitoView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import ui.callback.MenuClickListener
import ui.callback.RefreshListener
import ui.callback.WeakListenerHolder
import java.lang.ref.WeakReference

class FriendsFragment : Fragment(), RefreshListener, WeakListenerHolder {
    /**
     * Written only through registerListener. The reference is weak, so this fragment does not keep
     * the menu-click listener alive, and once the reference is cleared a tap on the toolbar menu
     * does nothing.
     */
    var presenterRef: WeakReference<MenuClickListener>? = null
        private set

    override fun registerListener(listener: WeakReference<MenuClickListener>?) {
        presenterRef = listener
    }


    /**
     * Expands the app bar, then hands the refresh to every attached child fragment that itself
     * implements RefreshListener; a tab the pager has not created yet is skipped.
     */
    override fun onRefresh() {
        appBarLayout.setExpanded(true)
        childFragmentManager.fragments.forEach { fragment ->
            (fragment as? RefreshListener)?.onRefresh()
        }
    }


    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: ToolbarIncognitoView
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    /**
     * 0 means not yet resolved; the first onCreateView fills it from APIManager.
     */
    private var userId: Int = 0

    private var pagerAdapter: FriendsPagerAdapter? = null
    private var menu: Menu? = null

    override fun onResume() {
        context?.also {
            // Stores 3 under activity_stack_start on every resume, before the base class runs.
            PrefsHelper.putInt(it, "activity_stack_start", 3)
        }
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        // Registered only while the fragment is started, so tab events sent while it is stopped do
        // not reach it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    @Subscribe
    fun onTabEvent(event: FriendsGroupsTabEvent) {
        // Without a view the lateinit viewPager may not be set yet, so the event is dropped.
        view ?: return
        viewPager.setCurrentItem(event.tabIndex)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_friends, container, false)
        setHasOptionsMenu(true)
        toolbar = v.findViewById(R.id.toolbar)
        tabLayout = v.findViewById(R.id.tabs)
        viewPager = v.findViewById(R.id.viewpager)
        appBarLayout = v.findViewById(R.id.appbar)
        (activity as? AppCompatActivity?)?.also { activity ->
            activity.setSupportActionBar(toolbar)
            toolbar.setOnMenuClickListener { presenterRef?.get()?.onMenuClick() }
        }
        // -1 means no tab was requested. Only 1 is acted on below, because the pager already
        // starts on page 0.
        var pagerPos = -1;
        arguments?.also { args ->
            if (args.containsKey("friends_tab")) {
                pagerPos = args.getInt("friends_tab")
                // Removing the key makes the requested tab apply only once, so a later view
                // recreation from the same arguments does not apply it again.
                args.remove("friends_tab")
            }
            if (args.containsKey("from_link")) {
                args.remove("from_link")
                (activity as? AppCompatActivity?)?.also { a ->
                    a.setSupportActionBar(toolbar)
                    toolbar.setMenuButtonVisible(false)
                    a.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    a.supportActionBar?.setDisplayShowHomeEnabled(true)
                }
            }
        }
        context?.also {
            it.applyAppBarColor(appBarLayout, toolbar, tabLayout)
        }

        if (userId == 0) {
            userId = APIManager.getUserId()
        }
        // Created once per fragment instance, so recreating the view reuses the adapter and its
        // two child fragments.
        if (pagerAdapter == null) {
            pagerAdapter = FriendsPagerAdapter(childFragmentManager)
            val friendsFragment = FriendsTabFragment()
            val arguments = Bundle()
            // While userId is still 0 the key is left out instead of being sent as 0.
            if (userId != 0) arguments.putInt("FriendsGroupsFragment.user", userId)
            friendsFragment.arguments = arguments

            val groupsFragment = GroupsTabFragment()
            val groupsArguments = Bundle()
            if (userId != 0) groupsArguments.putInt("FriendsGroupsFragment.user", userId)
            groupsFragment.arguments = groupsArguments

            pagerAdapter?.addFragment(friendsFragment, getString(R.string.title_friends))
            pagerAdapter?.addFragment(groupsFragment, getString(R.string.title_friends_groups))
        }
        viewPager.adapter = pagerAdapter
        // The listener is a field, so removing it first stops repeated onCreateView calls from
        // registering it twice.
        viewPager.removeOnPageChangeListener(pageChangeListener)
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.offscreenPageLimit = 1
        if (pagerPos == 1) {
            viewPager.setCurrentItem(pagerPos)
        }

        // Bound after the adapter and the starting page are set, so the tab strip shows the chosen
        // tab as selected.
        tabLayout.setupWithViewPager(viewPager)

        return v
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // Runs only when the menu is being hidden and the view exists. It sets this toolbar as the
        // support action bar again and reapplies the app bar colors.
        if (!menuVisible && this.view != null) {
            (activity as? AppCompatActivity?)?.also { activity ->
                activity.setSupportActionBar(toolbar)
            }
            context?.also {
                it.applyAppBarColor(appBarLayout, toolbar, tabLayout)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.friends_menu, menu);
        // Kept so that the page-change listener and the sort toggle can later find the sort item.
        this.menu = menu
        val sortingItem = menu.findItem(R.id.action_sort)
        // The sort action applies only to the friends list, so it is visible just on page 0.
        sortingItem?.isVisible = viewPager.currentItem == 0
        context?.also {
            val sortType = it.getFriendsSortType()
            // Any stored sort type other than 1 shows the first-name label; for example, 0 and 7
            // both give the first-name label.
            sortingItem?.title = when (sortType) {
                0 -> it.getString(R.string.sort_by_first_name)
                1 -> it.getString(R.string.sort_by_last_name)
                else -> it.getString(R.string.sort_by_first_name)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_sort) {
            context?.also {
                var sortType = it.getFriendsSortType()
                // toggle between first-name (0) and last-name (1) sorting
                sortType = if (sortType == 0) 1 else 0
                // The toggle maps 0 to 1 and every other value, including unexpected ones such as
                // 5, to 0. The new value is saved to UnreadCounters and to scoped prefs, and the
                // menu title is updated before the list is resorted.
                UnreadCounters.setFriendsSortType(sortType)
                val sortingItem = menu?.findItem(R.id.action_sort)
                sortingItem?.title = when (sortType) {
                    0 -> it.getString(R.string.sort_by_first_name)
                    1 -> it.getString(R.string.sort_by_last_name)
                    else -> it.getString(R.string.sort_by_first_name)
                }
                PrefsHelper.putScopedInt(it, "friends_sort_type", sortType)
                reSortItems(sortType)
            }
        } else if (id == R.id.action_friends_search) {
            // Passes the currently selected tab index and the user id to the search screen.
            context?.openSearchFriendsGroups(tabLayout.selectedTabPosition, userId)
        } else {
            return super.onOptionsItemSelected(item)
        }
        // Both handled actions report the click as consumed; any other item goes to the base
        // class.
        return true
    }

    /**
     * Resorts only the first attached FriendsTabFragment; if the pager has not created one yet,
     * the call does nothing.
     */
    private fun reSortItems(sortType: Int) {
        var fragment: FriendsTabFragment? = null
        for (child in childFragmentManager.fragments) {
            if (child is FriendsTabFragment) {
                fragment = child
                break
            }
        }
        fragment?.reSortItems(sortType)

    }

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {

        }

        // Mirrors onCreateOptionsMenu so that the sort item follows swipes; before the menu
        // exists, menu is null and nothing changes.
        override fun onPageSelected(position: Int) {
            val sortingItem = menu?.findItem(R.id.action_sort)
            sortingItem?.isVisible = position == 0
            context?.also {
                val sortType = it.getFriendsSortType()
                sortingItem?.title = when (sortType) {
                    0 -> it.getString(R.string.sort_by_first_name)
                    1 -> it.getString(R.string.sort_by_last_name)
                    else -> it.getString(R.string.sort_by_first_name)
                }
            }
        }

    }

    /**
     * Keeps the friends and groups tabs and their titles in two parallel lists that addFragment
     * keeps index-aligned, so every method reads both lists by the same position.
     */
    inner class FriendsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragments = ArrayList<Fragment>()
        private val titles = ArrayList<String>()

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }
    }
    companion object Holder
}
