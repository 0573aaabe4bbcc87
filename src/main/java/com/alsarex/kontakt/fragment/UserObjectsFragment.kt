/*
 * Shows a user's related collections as swipeable tabs: friends, groups, albums, photos, videos
 * and followers. onCreateView reads the user, user id and starting tab from the arguments, builds
 * the tab pages once into the inner TabsAdapter, and wires the ViewPager to the TabLayout. A
 * search action in the options menu is shown or hidden per tab through searchEnabledTabs. The
 * tab-selection listener and onCreateOptionsMenu both update that same search item through the
 * menu reference saved by onCreateOptionsMenu.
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
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.media.AlbumsFragment
import com.alsarex.kontakt.fragment.media.PhotosFragment
import com.alsarex.kontakt.fragment.media.VideosFragment
import com.alsarex.kontakt.fragment.friends.FollowersFragment
import com.alsarex.kontakt.fragment.friends.FriendsFragment
import com.alsarex.kontakt.fragment.friends.GroupsFragment
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.ui.view.ToolbarUserView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

class UserObjectsFragment : Fragment() {

    /**
     * Filled from the arguments; it stays null, and is passed as null to the toolbar, when the key
     * is absent.
     */
    private var user: User? = null
    /**
     * 0 means no user id was given; each child page then gets an empty argument bundle.
     */
    private var userId = 0
    /**
     * Index of the page to open first; it defaults to 0, which is Friends.
     */
    private var tab = 0

    /**
     * This field outlives the view, so the child pages are built only the first time onCreateView
     * runs for this instance and are reused when the view is recreated.
     */
    private var pagerAdapter: TabsAdapter? = null

    /**
     * Set by onCreateOptionsMenu and null until then, so visibility updates from the tab listener
     * are skipped before the menu exists.
     */
    private var menu: Menu? = null

    @BindView(R.id.toolbar)
    lateinit var mToolbar: ToolbarUserView
    @BindView(R.id.viewpager)
    lateinit var mViewPager: ViewPager
    @BindView(R.id.tabs)
    lateinit var mTabLayout: TabLayout
    @BindView(R.id.appbar)
    lateinit var mAppBarLayout: AppBarLayout

    // Whether the search action is shown on the tab at each position
    private var searchEnabledTabs = booleanArrayOf(true /* Friends */, true /* Groups */, false /* Albums */, false /* Photos */, false /* Videos */, false /* Followers */, false)

    override fun onStart() {
        super.onStart()
        // The theme is applied again each time the fragment starts, not only when the view is
        // first created.
        context?.let { ThemeUtils.applyTheme(it, mAppBarLayout, mToolbar, mTabLayout) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        h(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_user_objects, container, false)
        ButterKnife.bind(this, view)
        activity.let {
            if (it is AppCompatActivity) {
                it.setSupportActionBar(mToolbar)
                it.supportActionBar?.d(true);
                it.supportActionBar?.e(true);
            }
        }
        context?.let { ThemeUtils.applyTheme(it, mAppBarLayout, mToolbar, mTabLayout) }
        // Each value is read only when its key exists, so missing keys keep the defaults declared
        // above.
        arguments?.let { args ->
            if (args.containsKey("com.alsarex.kontakt.activity.UserObjectsActivity.user"))
                user = args.getParcelable("com.alsarex.kontakt.activity.UserObjectsActivity.user")
            if (args.containsKey("com.alsarex.kontakt.activity.UserObjectsActivity.user_id"))
                userId = args.getInt("com.alsarex.kontakt.activity.UserObjectsActivity.user_id")
            if (args.containsKey("com.alsarex.kontakt.activity.UserObjectsActivity.tab"))
                tab = args.getInt("com.alsarex.kontakt.activity.UserObjectsActivity.tab", 0)
        }
        mToolbar.bind(activity, user)
        if (pagerAdapter == null) {
            val fragmentManager = childFragmentManager
            pagerAdapter = TabsAdapter(fragmentManager)
            val fragment = FriendsFragment()
            val args = Bundle()
            // Every child page uses this same key; with userId 0 the bundle stays empty.
            if (userId != 0) args.putInt("FriendsGroupsFragment.user", userId)
            fragment.arguments = args
            val fragment1 = GroupsFragment()
            val args1 = Bundle()
            if (userId != 0) args1.putInt("FriendsGroupsFragment.user", userId)
            fragment1.arguments = args1
            val fragment2 = FollowersFragment()
            val args2 = Bundle()
            if (userId != 0) args2.putInt("FriendsGroupsFragment.user", userId)
            fragment2.arguments = args2
            val fragment3 = PhotosFragment()
            val args3 = Bundle()
            if (userId != 0) args3.putInt("FriendsGroupsFragment.user", userId)
            fragment3.arguments = args3
            val fragment4 = VideosFragment()
            val args4 = Bundle()
            if (userId != 0) args4.putInt("FriendsGroupsFragment.user", userId)
            fragment4.arguments = args4
            val fragment5 = AlbumsFragment()
            val args5 = Bundle()
            if (userId != 0) args5.putInt("FriendsGroupsFragment.user", userId)
            fragment5.arguments = args5
            // The tab order differs from the creation order: Friends 0, Groups 1, Albums 2, Photos
            // 3, Videos 4, Followers 5. searchEnabledTabs and the search handler both index into
            // this order.
            pagerAdapter?.addFragment(fragment, getString(R.string.friends))
            pagerAdapter?.addFragment(fragment1, getString(R.string.groups))
            pagerAdapter?.addFragment(fragment5, getString(R.string.albums))
            pagerAdapter?.addFragment(fragment3, getString(R.string.photos))
            pagerAdapter?.addFragment(fragment4, getString(R.string.videos))
            pagerAdapter?.addFragment(fragment2, getString(R.string.followers))
        }
        mViewPager.adapter = pagerAdapter
        // Keeps one page on each side of the current one alive.
        mViewPager.offscreenPageLimit = 1
        // Set before setupWithViewPager so the tab strip picks up the requested page when it is
        // attached.
        mViewPager.currentItem = tab
        mTabLayout.setupWithViewPager(mViewPager)
        mTabLayout.a()
        mTabLayout.a(object : TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
            override fun b(tab: TabLayout.Tab) {
                super.b(tab)

                // Example: selecting position 3 (Photos) reads searchEnabledTabs[3], which is
                // false, and hides the search item; position 1 (Groups) reads true and shows it.
                val maxPosition = searchEnabledTabs.size - 1
                if (tab.c() in 0..maxPosition)
                    menu?.findItem(R.id.action_search)?.isVisible = searchEnabledTabs[tab.c()]
            }
        })
        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> activity?.finish()
            R.id.action_search -> {
                // Only the Friends and Groups positions open search; the page index is passed
                // through to ThemeUtils.openSearch together with userId.
                if (mViewPager.currentItem in 0..1)
                    context?.let { ThemeUtils.openSearch(it, mViewPager.currentItem, userId) }
            }
        }
        // Returns true for every item, including ones not handled above.
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.user_objects_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)

        // Saved so the tab listener in onCreateView can toggle the same search item later.
        this@UserObjectsFragment.menu = menu

        val maxPosition = searchEnabledTabs.size - 1
        // Sets the visibility for the page showing when the menu is built, since earlier tab
        // selections happened while menu was still null.
        if (mViewPager.currentItem in 0..maxPosition)
            this.menu?.findItem(R.id.action_search)?.isVisible = searchEnabledTabs[mViewPager.currentItem]
    }

    /**
     * Pages and titles are held in two parallel lists that addFragment keeps aligned by index;
     * positions past the end throw from getItem and getPageTitle.
     */
    open inner class TabsAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {

        private val fragments: ArrayList<Fragment> = ArrayList()
        private val titles: ArrayList<String> = ArrayList()

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }
}
