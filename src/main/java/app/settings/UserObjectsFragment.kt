/*
 * Shows a user's friends, groups, albums, photos, videos and followers as six paged tabs under a
 * toolbar bound to that user. The options menu is routed to whichever tab is current. Each tab is
 * also a TabMenuHandler, kept in the fragments list in the same order as the pager pages. A page
 * position therefore picks both the fragment and the menu item ids it wants shown. Selecting a tab
 * hides every other menu item, and clicks other than Home go to the current tab. The pager adapter
 * is built once per fragment instance and reused when the view is recreated.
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

import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.ToolbarUserView
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

import app.kontakt.extensions.applyAppBarColor
import app.kontakt.extensions.goBackOrFinish

import app.requests.FollowersTabFragment
import app.requests.FriendsTabFragment
import app.requests.GroupsTabFragment

import app.tabs.AlbumsTabFragment
import app.tabs.PhotosTabFragment
import app.tabs.VideosTabFragment

import menu.TabMenuHandler

class UserObjectsFragment: Fragment() {

    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: ToolbarUserView
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    /**
     * Kept across view recreation. Once it is non-null, the tabs are not built a second time.
     */
    private var pagerAdapter: UserObjectsPagerAdapter? = null
    private var user: User? = null
    private var userId: Int = 0
    private var initialTab: Int = 0
    /**
     * Kept so the tab listener can change item visibility after the menu exists. It is null until
     * onCreateOptionsMenu runs.
     */
    private var menu: Menu? = null
    /**
     * Runs parallel to the adapter's pages: index i holds the handler for page i.
     */
    private val fragments = mutableListOf<TabMenuHandler>()

    /**
     * Hides every item whose id is not in visibleItems. For example, with items A, B, C and
     * visibleItems [B], only B stays visible.
     */
    private fun setMenuItemsVisible(menu: Menu, visibleItems: List<Int>) {
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.isVisible = visibleItems.contains(item.itemId)
        }
    }

    override fun onResume() {
        super.onResume()
        context?.let {
            it.applyAppBarColor(appBarLayout, toolbar, tabLayout)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.user_objects_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
        // Relies on onCreateView having filled fragments and bound viewPager. The current page's
        // ids decide which items are visible at first.
        setMenuItemsVisible(menu, fragments[viewPager.currentItem].menuItemIds)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_user_objects, container, false)
        appBarLayout = root.findViewById(R.id.appbar)
        toolbar = root.findViewById(R.id.toolbar)
        tabLayout = root.findViewById(R.id.tabs)
        viewPager = root.findViewById(R.id.viewpager)
        activity?.let {
            if (it is AppCompatActivity) {
                it.setSupportActionBar(toolbar)
                it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                it.supportActionBar?.setDisplayShowHomeEnabled(true)
            }
        }
        context?.let {
            it.applyAppBarColor(appBarLayout, toolbar, tabLayout)
        }
        arguments?.let {
            // Each key is read only when present. Without them, user stays null, userId stays 0
            // and the first tab is shown.
            if (it.containsKey("com.alsarex.kontakt.activity.UserObjectsActivity.user"))
                user = it.getParcelable("com.alsarex.kontakt.activity.UserObjectsActivity.user")
            if (it.containsKey("com.alsarex.kontakt.activity.UserObjectsActivity.user_id"))
                userId = it.getInt("com.alsarex.kontakt.activity.UserObjectsActivity.user_id")
            if (it.containsKey("com.alsarex.kontakt.activity.UserObjectsActivity.tab"))
                initialTab = it.getInt("com.alsarex.kontakt.activity.UserObjectsActivity.tab", 0)
        }
        // Called after the arguments are read, so the toolbar gets the parcelled user, or null if
        // none was passed.
        toolbar.bindUser(activity, user, Glide.with(this))
        // This local copy is only used for the null test. The new adapter is stored in the field
        // itself.
        val pagerAdapter = this.pagerAdapter
        if (pagerAdapter == null) {
            this.pagerAdapter = UserObjectsPagerAdapter(childFragmentManager)
            val friendsTabFragment = FriendsTabFragment()
            friendsTabFragment.setArguments(Bundle().apply {
                // When userId is 0 no user key is put, so each tab gets an empty bundle.
                if (userId != 0)
                    putInt("FriendsGroupsFragment.user", userId)
            })
            val groupsTabFragment = GroupsTabFragment()
            groupsTabFragment.setArguments(Bundle().apply {
                if (userId != 0)
                    putInt("FriendsGroupsFragment.user", userId)
            })
            val followersTabFragment = FollowersTabFragment()
            followersTabFragment.setArguments(Bundle().apply {
                if (userId != 0)
                    putInt("FriendsGroupsFragment.user", userId)
            })
            val photosTabFragment = PhotosTabFragment()
            photosTabFragment.setArguments(Bundle().apply {
                if (userId != 0)
                    putInt("FriendsGroupsFragment.user", userId)
            })
            val videosTabFragment = VideosTabFragment()
            videosTabFragment.setArguments(Bundle().apply {
                if (userId != 0)
                    putInt("FriendsGroupsFragment.user", userId)
            })
            val albumsTabFragment = AlbumsTabFragment()
            albumsTabFragment.setArguments(Bundle().apply {
                if (userId != 0)
                    putInt("FriendsGroupsFragment.user", userId)
            })
            // The order of these calls sets the page positions: 0 friends, 1 groups, 2 albums, 3
            // photos, 4 videos, 5 followers.
            this.pagerAdapter?.addFragment(friendsTabFragment,
                    getString(R.string.friends))
            this.pagerAdapter?.addFragment(groupsTabFragment,
                    getString(R.string.groups))
            this.pagerAdapter?.addFragment(albumsTabFragment,
                    getString(R.string.albums))
            this.pagerAdapter?.addFragment(photosTabFragment,
                    getString(R.string.photos))
            this.pagerAdapter?.addFragment(videosTabFragment,
                    getString(R.string.videos))
            this.pagerAdapter?.addFragment(followersTabFragment,
                    getString(R.string.followers))
            // Added in exactly the page order above, so fragments[i] matches page i. If one order
            // changes without the other, the wrong menu items show and clicks reach the wrong tab.
            this.fragments.add(friendsTabFragment)
            this.fragments.add(groupsTabFragment)
            this.fragments.add(albumsTabFragment)
            this.fragments.add(photosTabFragment)
            this.fragments.add(videosTabFragment)
            this.fragments.add(followersTabFragment)
        }
        viewPager.adapter = this.pagerAdapter
        // Only the immediate neighbours of the current page are kept attached. Pages further away
        // are detached when the user swipes.
        viewPager.offscreenPageLimit = 1
        viewPager.currentItem = initialTab
        tabLayout.setupWithViewPager(viewPager)
        // Removes the listener that setupWithViewPager installed. The one added below still
        // switches pages through its superclass and also updates the menu.
        tabLayout.clearOnTabSelectedListeners()
        tabLayout.addOnTabSelectedListener(object: TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                super.onTabSelected(tab)
                // Show only the menu items that the selected tab handles
                menu?.let {
                    setMenuItemsVisible(it, fragments[tab.position].menuItemIds)
                }
            }
        })
        return root
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Home goes back or finishes through the activity. Every other item is passed to the
            // current tab's handler.
            activity?.let { it.goBackOrFinish() }
        } else {
            fragments[viewPager.currentItem].onMenuItemClick(item.itemId)
        }
        // Returning true for every item marks it as consumed here.
        return true
    }

    //region inner class
    open inner class UserObjectsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Filled together with titleList by addFragment. instantiateItem only overwrites positions
         * that already exist.
         */
        private val fragmentList = ArrayList<Fragment>()
        private val titleList = ArrayList<String>()

        override fun getCount(): Int {
            return fragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titleList[position]
        }

        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // After a restore the fragment manager may hand back an existing page instead of the
            // one created here, so both lists are updated to the instance actually shown.
            val fragment = super.instantiateItem(container, position) as Fragment
            fragmentList[position] = fragment
            if (fragment is TabMenuHandler)
                // Only a TabMenuHandler is stored in fragments, so a page that is not one keeps
                // the handler created in onCreateView.
                fragments[position] = fragment
            return fragment
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragmentList.add(fragment)
            titleList.add(title)
        }
    }

    //endregion

}
