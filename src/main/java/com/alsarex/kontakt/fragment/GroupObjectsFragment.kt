/*
 * Shows a group's content as six swipeable tabs under a themed toolbar: topics, followers, albums,
 * photos, videos and docs. onCreateView binds the views and reads the group, user id, starting tab
 * and admin settings from the arguments. It then builds a child fragment for each tab with its own
 * argument bundle and hands them to TabsPagerAdapter, which feeds the ViewPager and, through
 * setupWithViewPager, the TabLayout. Sort actions in the options menu are shown only on tabs
 * flagged in tabVisibility. They are forwarded to the current page only when that page is a
 * TopicsFragment.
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
import com.alsarex.kontakt.fragment.docs.DocsFragment
import com.alsarex.kontakt.fragment.group.AlbumsFragment
import com.alsarex.kontakt.fragment.group.FollowersFragment
import com.alsarex.kontakt.fragment.group.TopicsFragment
import com.alsarex.kontakt.fragment.media.PhotosFragment
import com.alsarex.kontakt.fragment.media.VideosFragment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.ui.view.ToolbarUserView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

class GroupObjectsFragment : Fragment() {

    /**
     * The four view fields are filled by ButterKnife.bind in onCreateView, so reading them before
     * that call throws for an uninitialised lateinit property.
     */
    @BindView(R.id.app_bar_layout)
    lateinit var mAppBarLayout: AppBarLayout
    @BindView(R.id.tool_bar_user)
    lateinit var mToolbarUserView: ToolbarUserView
    @BindView(R.id.tabs)
    lateinit var mTabLayout: TabLayout
    @BindView(R.id.viewpager)
    lateinit var mViewPager: ViewPager
    /**
     * Built once per fragment instance and kept across view recreation, so the child fragments are
     * not added a second time when the view is rebuilt.
     */
    private var adapter: TabsPagerAdapter? = null
    private var group: Group? = null
    /**
     * Zero means no id was passed, and child bundles then get no id key at all.
     */
    private var userId: Int = 0
    private var isAdmin: Boolean = false
    private var adminLevel: Int = 0
    /**
     * Page index to open first, read from the arguments and applied to the pager before the tabs
     * are attached.
     */
    private var tab: Int = 0
    /**
     * Kept from onCreateOptionsMenu so the tab listener can show or hide the sort item later.
     */
    private var menu: Menu? = null
    /**
     * One flag per page, in adapter order; only index 0 is true. With pages Topics, Followers,
     * Albums, Photos, Videos and Docs, the sort item is visible on Topics only. Adding a page
     * without extending this array makes the index lookup throw.
     */
    private var tabVisibility = booleanArrayOf(true, false, false, false, false, false)
    private var cache: HashMap<*, *>? = null

    override fun onResume() {
        super.onResume()
        // Applies the theme again on each resume, as well as in onCreateView.
        context?.let { ThemeUtils.applyTheme(it, mAppBarLayout, mToolbarUserView, mTabLayout) }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_group_objects, container, false)
        // Must run before any of the bound view fields is touched below.
        ButterKnife.bind(this, view)
        if (activity is AppCompatActivity) {
            val c2 = activity as AppCompatActivity
            c2.setSupportActionBar(mToolbarUserView)
            c2.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            c2.supportActionBar?.setHomeButtonEnabled(true)
        }
        context?.let { ThemeUtils.applyTheme(it, mAppBarLayout, mToolbarUserView, mTabLayout) }
        // Each value is read only when its key is present, so missing keys leave the field
        // defaults: null group, id 0, tab 0, not admin, level 0.
        arguments?.let { bundle ->
            if(bundle.containsKey("com.alsarex.kontakt.activity.GroupObjectsActivity.group"))
                group = bundle.getParcelable("com.alsarex.kontakt.activity.GroupObjectsActivity.group")
            if(bundle.containsKey("com.alsarex.kontakt.activity.GroupObjectsActivity.user_id"))
                userId = bundle.getInt("com.alsarex.kontakt.activity.GroupObjectsActivity.user_id", 0)
            if (bundle.containsKey("com.alsarex.kontakt.activity.GroupObjectsActivity.tab")) {
                tab = bundle.getInt("com.alsarex.kontakt.activity.GroupObjectsActivity.tab", 0)
            }
            if (bundle.containsKey("is_admin")) {
                isAdmin = bundle.getBoolean("is_admin", false)
            }
            if (bundle.containsKey("admin_level")) {
                adminLevel = bundle.getInt("admin_level", 0)
            }
        }
        // group may still be null here if the arguments did not carry it.
        mToolbarUserView.setData(activity, group)
        if (adapter == null) {
            adapter = TabsPagerAdapter(childFragmentManager)
            // Every child bundle is built the same way: the id is added only if nonzero, is_admin
            // only if true, and admin_level only if positive.
            TopicsFragment().let { fragment ->
                Bundle().let { bundle ->
                    if (userId != 0) {
                        bundle.putInt("com.alsarex.kontakt.activity.GroupObjectsActivity.user_id", userId)
                    }
                    if (isAdmin) {
                        bundle.putBoolean("is_admin", isAdmin)
                    }
                    if (adminLevel > 0) {
                        bundle.putInt("admin_level", adminLevel)
                    }
                    fragment.arguments = bundle
                }
                adapter?.addFragment(fragment, getString(R.string.topics))
                FollowersFragment().let { fragment ->
                    Bundle().let { bundle ->
                        if (userId != 0) {
                            bundle.putInt("com.alsarex.kontakt.activity.GroupObjectsActivity.user_id", userId)
                        }
                        if (isAdmin) {
                            bundle.putBoolean("is_admin", isAdmin)
                        }
                        if (adminLevel > 0) {
                            bundle.putInt("admin_level", adminLevel)
                        }
                        fragment.arguments = bundle
                    }
                    adapter?.addFragment(fragment, getString(R.string.followers))
                    PhotosFragment().let { photosFragment ->
                        Bundle().let { bundle ->
                            if (userId != 0) {
                                // Photos and Videos take the negated id under this key, while
                                // Albums below takes it unnegated. An id of 5 gives -5 for photos
                                // and 5 for albums.
                                bundle.putInt("FriendsGroupsFragment.user", -userId)
                            }
                            if (isAdmin) {
                                bundle.putBoolean("is_admin", isAdmin)
                            }
                            if (adminLevel > 0) {
                                bundle.putInt("admin_level", adminLevel)
                            }
                            photosFragment.arguments = bundle
                        }
                        VideosFragment().let { videosFragment ->
                            Bundle().let { bundle ->
                                if (userId != 0) {
                                    bundle.putInt("FriendsGroupsFragment.user", -userId)
                                    // The group's own admin flag goes in first. A true isAdmin
                                    // then overwrites it under the same key; a false isAdmin
                                    // leaves the group's value.
                                    bundle.putBoolean("is_admin", group?.is_admin ?: false)
                                }
                                if (isAdmin) {
                                    bundle.putBoolean("is_admin", isAdmin)
                                }
                                if (adminLevel > 0) {
                                    bundle.putInt("admin_level", adminLevel)
                                }
                                videosFragment.arguments = bundle
                            }
                            AlbumsFragment().let { albumsFragment ->
                                Bundle().let { bundle ->
                                    if (userId != 0) {
                                        bundle.putInt("FriendsGroupsFragment.user", userId)
                                    }
                                    if (isAdmin) {
                                        bundle.putBoolean("is_admin", isAdmin)
                                    }
                                    if (adminLevel > 0) {
                                        bundle.putInt("admin_level", adminLevel)
                                    }
                                    albumsFragment.arguments = bundle
                                }
                                // Docs gets the negated id under its own owner key.
                                DocsFragment().let { docsFragment ->
                                    Bundle().let { bundle ->
                                        if (userId != 0) {
                                            bundle.putInt("com.alsarex.kontakt.activity.DocsActivity.owner_id", -userId)
                                        }
                                        if (isAdmin) {
                                            bundle.putBoolean("is_admin", isAdmin)
                                        }
                                        if (adminLevel > 0) {
                                            bundle.putInt("admin_level", adminLevel)
                                        }
                                        docsFragment.arguments = bundle
                                    }
                                    // Pages are added in this order, not the order built above, so
                                    // Albums is index 2 and Docs index 5; tabVisibility is indexed
                                    // by this order.
                                    adapter?.addFragment(albumsFragment, getString(R.string.albums))
                                    adapter?.addFragment(photosFragment, getString(R.string.photos))
                                    adapter?.addFragment(videosFragment, getString(R.string.videos))
                                    adapter?.addFragment(docsFragment, getString(R.string.docs))
                                }
                            }
                        }
                    }
                }
            }
        }
        mViewPager.adapter = adapter
        // Keeps one page on each side of the current one alive.
        mViewPager.offscreenPageLimit = 1
        // Set before setupWithViewPager so the tab strip starts on the same page.
        mViewPager.currentItem = tab
        // Clears any tabs left on the layout before they are rebuilt from the adapter titles.
        mTabLayout.removeAllTabs()
        mTabLayout.addOnTabSelectedListener(object :TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The parent listener switches the pager to the chosen tab.
                super.onTabSelected(tab)
                this@GroupObjectsFragment.adapter?.getItem(tab.position)
                // Does nothing until onCreateOptionsMenu has stored the menu.
                this@GroupObjectsFragment.menu?.let { menu ->
                    menu.findItem(R.id.action_sort)?.let{ item ->
                        item.isVisible = tabVisibility[tab.position]
                    }
                }
            }
        })
        // Fills the TabLayout from getCount and getPageTitle and keeps tabs and pages in sync in
        // both directions.
        mTabLayout.setupWithViewPager(mViewPager)
        return view
    }

    /**
     * Returns true for every item, including ids not matched below.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Sort codes: 1 = update time, 2 = creation time; negative means ascending
        when (item.itemId) {
            // The up button closes the hosting activity.
            android.R.id.home -> activity?.finish()
            // instantiateItem returns the fragment already attached for the current page, or
            // creates it through getItem. Only a TopicsFragment reacts; on other pages the action
            // does nothing.
            R.id.action_update_desc -> (adapter?.let {
                it.instantiateItem(mViewPager, mViewPager.currentItem) }).apply {
                if (this is TopicsFragment) {
                    this.notifyChildSortChanged(1)
                }
            }
            // Same lookup, with code -1, the ascending form of code 1.
            R.id.action_update_asc -> (adapter?.instantiateItem(mViewPager, mViewPager.currentItem)).apply {
                if (this is TopicsFragment) {
                    this.notifyChildSortChanged(-1)
                }
            }
            R.id.action_create_desc -> (adapter?.instantiateItem(mViewPager, mViewPager.currentItem)).apply {
                if (this is TopicsFragment) {
                    this.notifyChildSortChanged(2)
                }
            }
            R.id.action_create_asc -> (adapter?.instantiateItem(mViewPager, mViewPager.currentItem)).apply {
                if (this is TopicsFragment) {
                    this.notifyChildSortChanged(-2)
                }
            }
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Здесь устанавливаем, что у фрагмента свое меню
        this.setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.group_objects_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // Stored so the tab listener can update the sort item when the page changes.
        this.menu = menu
        // Reads mViewPager, so it relies on the view having been bound in onCreateView. On page 0
        // the item shows; on page 3 it is hidden.
        menu.findItem(R.id.action_sort)?.let{
            item -> item.isVisible = tabVisibility[mViewPager.currentItem]
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * Empties the map when one is set and does nothing while it is null.
     */
    fun clearCache() {
        cache?.clear()
    }

    /**
     * Keeps fragments and titles in two parallel lists whose entries share an index. An index
     * outside the added range makes getItem or getPageTitle throw.
     */
    inner class TabsPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val fragments = ArrayList<Fragment>()
        private val titles = ArrayList<String>()

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        /**
         * Calls made after the adapter is attached need notifyDataSetChanged before the pager sees
         * the new page.
         */
        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }
    }

}
