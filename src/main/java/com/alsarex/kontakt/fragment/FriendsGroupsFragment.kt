/*
 * Hosts a friends tab and a groups tab in a ViewPager with a TabLayout under a toolbar, and owns
 * the options menu that sorts and searches friends. onCreateView builds the pager adapter once per
 * fragment instance, passing the user id to both child fragments, and wires a page listener that
 * shows the sort item only on the friends tab. The sort action reads the stored sort type through
 * ThemeUtils, flips it between 0 and 1, stores it, retitles the menu item and forwards it to the
 * FriendsFragment child. EventBus registration spans onStart to onStop, so a FriendsGroupsTabEvent
 * can switch tabs only while the fragment is started.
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
import androidx.viewpager.widget.ViewPager

import butterknife.BindView
import butterknife.ButterKnife

import com.alsarex.kontakt.R
import api.APIManager as CommentRepository
import com.alsarex.kontakt.events.FriendsGroupsTabEvent
import com.alsarex.kontakt.fragment.tabs.FriendsFragment
import com.alsarex.kontakt.fragment.tabs.GroupsFragment
import com.alsarex.kontakt.listeners.CallbackHolder
import ui.callback.MenuClickListener
import com.alsarex.kontakt.listeners.Refreshable
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.storage.BlurSettings
import com.alsarex.kontakt.ui.view.ToolbarIncognitoView
import app.util.PrefsHelper
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

import org.greenrobot.eventbus.Subscribe

import java.lang.ref.WeakReference
import java.util.HashMap

class FriendsGroupsFragment : Fragment(), Refreshable, CallbackHolder {
    @BindView(R.id.tabs)
    lateinit var mTabLayout: TabLayout
    @BindView(R.id.toolbar)
    lateinit var mToolbar: ToolbarIncognitoView
    @BindView(R.id.viewpager)
    lateinit var mViewPager: ViewPager

    /**
     * Set from outside through setCallbackRef and read when the toolbar menu is clicked; held
     * weakly, so this fragment does not keep the listener reachable.
     */
    private var callbackRef: WeakReference<MenuClickListener>? = null
    private var appBarLayout: AppBarLayout? = null
    /**
     * 0 means not yet resolved; onCreateView fills it with the current account id the first time.
     */
    private var userId: Int = 0
    /**
     * Kept across view recreation, so the two child fragments are created once per fragment
     * instance and reused by each new ViewPager.
     */
    private var pagerAdapter: TabPagerAdapter? = null
    /**
     * Captured in onCreateOptionsMenu and null before that, which is why each access goes through
     * ?.
     */
    private var optionsMenu: Menu? = null
    private var cache: HashMap<*, *>? = null

    /**
     * Only onPageSelected acts: sorting applies to the friends tab at position 0, and the title
     * follows the saved sort type, with any value other than 1 shown as first-name sorting.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            val sortItem = optionsMenu?.findItem(R.id.action_sort)
            sortItem?.isVisible = position == 0
            // Visibility is updated before this check, so it still changes when no context is
            // attached; only the title update is skipped.
            val context = getContext() ?: return
            val savedSortType = ThemeUtils.getFriendsSortType(context)
            sortItem?.title = when (savedSortType) {
                1 ->
                    context.getString(R.string.sort_by_last_name)
                0 ->
                    context.getString(R.string.sort_by_first_name)
                else -> context.getString(R.string.sort_by_first_name)
            }
        }
        override fun onPageScrollStateChanged(position: Int) {}
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop; without the pair, onTabEvent would not be
        // delivered, or would keep arriving after the fragment stops.
        org.greenrobot.eventbus.EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
    }

    override fun scrollToTop() {
        // Expands the app bar first, then forwards to each child that implements Refreshable;
        // other children are skipped by the safe cast.
        appBarLayout?.setExpanded(true)
        for (f in childFragmentManager.fragments) {
            (f as? Refreshable)?.scrollToTop()
        }
    }

    fun getCallbackRef(): WeakReference<MenuClickListener>? {
        return this.callbackRef
    }

    override fun b(isVisibleToUser: Boolean) {
        super.b(isVisibleToUser)
        // Acts only when called with false after the view exists: it gives the activity's support
        // action bar back to this toolbar and reapplies the toolbar and tab colors.
        if (!isVisibleToUser && getView() != null) {
            if (activity is AppCompatActivity) {
                val appCompatActivity = activity as AppCompatActivity
                appCompatActivity.setSupportActionBar(mToolbar)
                }
            getContext()?.let { ThemeUtils.applyToolbarColors(it, appBarLayout, mToolbar, mTabLayout) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun setCallbackRef(callbackRef: WeakReference<MenuClickListener>?) {
        this.callbackRef = callbackRef
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_friends, container, false)
        setHasOptionsMenu(true)
        ButterKnife.bind(this, view)
        appBarLayout = view.findViewById(R.id.appbar)
        if (activity is AppCompatActivity) {
            val appCompatActivity = activity as AppCompatActivity
            appCompatActivity.setSupportActionBar(mToolbar)
            mToolbar.setOnMenuClickListener(View.OnClickListener { callbackRef?.get()?.onMenuClick() })
            }
        // -1 means no tab was requested through the arguments.
        var selectedTab = -1
        if (arguments != null && arguments!!.containsKey("friends_tab")) {
            selectedTab = arguments!!.getInt("friends_tab")
            // Removing the key makes the requested tab apply only to the first view creation;
            // later recreations do not jump back to it.
            arguments!!.remove("friends_tab")
        }
        getContext()?.let { ThemeUtils.applyToolbarColors(it, appBarLayout, mToolbar, mTabLayout) }
        if (userId == 0) {
            userId = CommentRepository.AccountManager.getCurrentUserId()
        }
        // The children get the "FriendsGroupsFragment.user" key only when userId is nonzero, so a
        // zero id leaves their bundles empty.
        if (pagerAdapter == null) {
            pagerAdapter = TabPagerAdapter(childFragmentManager)
            val friendsFragment = FriendsFragment()
            val bundle = Bundle()
            if (userId != 0) bundle.putInt("FriendsGroupsFragment.user", userId)
            friendsFragment.arguments = bundle
            val groupsFragment = GroupsFragment()
            val bundle2 = Bundle()
            if (userId != 0) bundle2.putInt("FriendsGroupsFragment.user", userId)
            groupsFragment.arguments = bundle2
            // Adding order fixes the positions: friends at 0 and groups at 1, which the sort
            // visibility check and the selectedTab == 1 test rely on.
            pagerAdapter?.addFragment(friendsFragment, getString(R.string.title_friends))
            pagerAdapter?.addFragment(groupsFragment, getString(R.string.title_friends_groups))
        }
        mViewPager.adapter = pagerAdapter
        // Removing before adding keeps a single registration of the same listener object on the
        // pager.
        mViewPager.removeOnPageChangeListener(pageChangeListener)
        mViewPager.addOnPageChangeListener(pageChangeListener)
        mViewPager.offscreenPageLimit = 1
        // Only tab 1 is applied; 0 is already the default and any other value is ignored.
        if (selectedTab == 1) {
            mViewPager.currentItem = selectedTab
        }
        // Called after the adapter and current item are set, so the tabs take their titles from
        // getPageTitle and match the selected page.
        mTabLayout.setupWithViewPager(mViewPager)
        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_sort -> {
                getContext()?.let { context ->
                    // Sort types: 0 sorts by first name, 1 by last name
                    val savedSortType = ThemeUtils.getFriendsSortType(context)
                    // Toggle: 0 becomes 1, and anything else becomes 0. Example: saved 1 gives new
                    // 0, and the item is retitled sort_by_first_name.
                    val newSortType = if (savedSortType == 0) {
                        1
                    } else {
                        0
                    }
                    BlurSettings.preferencesStore.setFriendsSortType(newSortType)
                    optionsMenu?.findItem(R.id.action_sort)?.title = when (newSortType) {
                        1 ->
                            context.getString(R.string.sort_by_last_name)
                        0 ->
                            context.getString(R.string.sort_by_first_name)
                        else -> context.getString(R.string.sort_by_first_name)
                    }
                    // The new type is written both to BlurSettings' preferences store and to the
                    // scoped "friends_sort_type" int.
                    PrefsHelper.putScopedInt(context, "friends_sort_type", newSortType)
                    notifyChildSortChanged(newSortType)
                }
            }
            // The search receives the selected tab position (0 friends, 1 groups) and the resolved
            // userId.
            R.id.action_friends_search -> getContext()?.let { ThemeUtils.openFriendsSearch(it, mTabLayout.selectedTabPosition, userId) }
            else -> return super.onOptionsItemSelected(item)
        }
        // Both handled ids report the item as consumed, even when no context was available.
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.friends_menu, menu)
        this.optionsMenu = menu
        val sortItem = menu.findItem(R.id.action_sort)
        // Mirrors the page listener for the page already shown, since that listener fires only
        // when the page changes.
        sortItem?.isVisible = mViewPager.currentItem == 0
        val context = getContext() ?: return
        val savedSortType = ThemeUtils.getFriendsSortType(context)
        sortItem?.title = when (savedSortType) {
            1 -> context.getString(R.string.sort_by_last_name)
            0 -> context.getString(R.string.sort_by_first_name)
            else -> context.getString(R.string.sort_by_first_name)
        }
    }

    override fun E0() {
        super.E0()
        clearCache()
    }

    fun clearCache() {
        cache?.clear()
    }

    @Subscribe
    fun onTabEvent(event: FriendsGroupsTabEvent) {
        // event.tabIndex is used directly as the pager position: 0 for friends, 1 for groups.
        if (getView() != null) {
            // mViewPager is lateinit and only bound in onCreateView, so it is not touched while
            // getView() is null.
            mViewPager.currentItem = event.tabIndex
        }
    }

    /**
     * fragmentList and titleList are filled together by addFragment, so index i in one always
     * matches index i in the other; getItem returns the stored instance rather than creating one.
     */
    inner class TabPagerAdapter(manager: FragmentManager) : androidx.fragment.app.FragmentPagerAdapter(manager) {

        private val fragmentList: MutableList<Fragment> = java.util.ArrayList()
        private val titleList = java.util.ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        override fun getCount(): Int {
            return fragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragmentList.add(fragment)
            titleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titleList[position]
        }
    }

    companion object

    private fun notifyChildSortChanged(sortType: Int) {
        val childFragments = childFragmentManager.fragments
        var friendsFragment: FriendsFragment? = null
        // Stops at the first FriendsFragment; if none is among the attached children, the new sort
        // type is not passed on.
        for (i in childFragments.indices) {
            val f = childFragments[i]
            if (f is FriendsFragment) {
                friendsFragment = f
                break
            }
        }
        friendsFragment?.onSortTypeChanged(sortType)
    }
}
