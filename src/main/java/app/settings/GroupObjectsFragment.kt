/*
 * Shows a group's topics, followers, albums, photos, videos and docs as tabs in a ViewPager with a
 * TabLayout, and runs an options menu whose sort action is visible only on some tabs. onCreateView
 * reads the group, user id, starting tab and admin values from the arguments, builds the tab
 * fragments once with their own argument bundles, then wires the pager and tabs together. The
 * sortEnabled flags are indexed by pager position, so their order must match the order of the
 * addFragment calls. The menu is kept so that later tab selections can toggle the sort action.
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
import app.albums.AlbumsTabFragment
import app.albums.MembersTabFragment
import app.albums.TopicsTabFragment
import app.docs.DocsTabFragment
import app.kontakt.extensions.applyAppBarColor
import app.tabs.PhotosTabFragment
import app.tabs.VideosTabFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.ui.view.ToolbarUserView
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.vk.sdk.api.model.VKApiCommunity

class GroupObjectsFragment : androidx.fragment.app.Fragment() {

    private var group: Group? = null
    /**
     * Zero means no user id was passed; every tab then gets a bundle without its id key.
     */
    private var userId: Int = 0
    private var isAdmin: Boolean = false
    private var adminLevel: Int = 0
    /**
     * Starting pager position, read from the arguments and applied once the adapter is attached.
     */
    private var tab: Int = 0
    private var menu: Menu? = null

    private lateinit var appBarLayout: com.google.android.material.appbar.AppBarLayout
    private lateinit var tabLayout: com.google.android.material.tabs.TabLayout
    private lateinit var viewPager: androidx.viewpager.widget.ViewPager
    private lateinit var toolbarUserView: ToolbarUserView

    // Whether the sort action is shown for each tab, by position
    private val sortEnabled = booleanArrayOf(
            true,
            false,
            false,
            false,
            false,
            false
    )

    /**
     * Kept on the fragment, so the tab fragments are built only on the first onCreateView and
     * reused if the view is inflated again.
     */
    private var adapter: ObjectsPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.group_objects_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
        // Reads viewPager, so this runs correctly only after onCreateView has set the lateinit
        // field; the current position indexes sortEnabled, which has one entry per tab.
        menu.findItem(R.id.action_sort)?.isVisible = sortEnabled[viewPager.currentItem]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_group_objects, container, false)
        appBarLayout = rootView.findViewById(R.id.appbar) as com.google.android.material.appbar.AppBarLayout
        toolbarUserView = rootView.findViewById(R.id.toolbar) as ToolbarUserView
        tabLayout = rootView.findViewById(R.id.tabs) as com.google.android.material.tabs.TabLayout
        viewPager = rootView.findViewById(R.id.viewpager) as androidx.viewpager.widget.ViewPager

        (activity as? AppCompatActivity)?.let {
            it.setSupportActionBar(toolbarUserView)
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        context?.applyAppBarColor(appBarLayout, toolbarUserView, tabLayout)

        // Each key is read only if present, so missing keys leave the field at its default.
        arguments?.let {
            if (it.containsKey("com.alsarex.kontakt.activity.GroupObjectsActivity.group"))
                group = it.getParcelable<Group>("com.alsarex.kontakt.activity.GroupObjectsActivity.group")

            if (it.containsKey("com.alsarex.kontakt.activity.GroupObjectsActivity.user_id"))
                userId = it.getInt("com.alsarex.kontakt.activity.GroupObjectsActivity.user_id", 0)

            if (it.containsKey("com.alsarex.kontakt.activity.GroupObjectsActivity.tab"))
                tab = it.getInt("com.alsarex.kontakt.activity.GroupObjectsActivity.tab", 0)

            if (it.containsKey("is_admin"))
                isAdmin = it.getBoolean("is_admin", false)

            if (it.containsKey("admin_level"))
                adminLevel = it.getInt("admin_level", 0)
        }

        val glide = Glide.with(this)
        toolbarUserView.bindGroup(activity, group, glide)

        if (adapter == null) {
            adapter = ObjectsPagerAdapter(childFragmentManager)

            val topicsFragment: androidx.fragment.app.Fragment = TopicsTabFragment()
            topicsFragment.setArguments(Bundle().apply {
                // Topics and followers take the id unchanged under the group-objects key, while
                // photos, videos and docs get it negated and albums gets it positive; for userId
                // 42 photos receives -42 and albums 42.
                if (userId != 0) putInt("com.alsarex.kontakt.activity.GroupObjectsActivity.user_id", userId)
                if (isAdmin) putBoolean("is_admin", isAdmin)
                if (adminLevel > 0) putInt("admin_level", adminLevel)
            })
            val membersFragment: androidx.fragment.app.Fragment = MembersTabFragment()
            membersFragment.setArguments(Bundle().apply {
                if (userId != 0) putInt("com.alsarex.kontakt.activity.GroupObjectsActivity.user_id", userId)
                if (isAdmin) putBoolean("is_admin", isAdmin)
                if (adminLevel > 0) putInt("admin_level", adminLevel)
            })
            val photosFragment: androidx.fragment.app.Fragment = PhotosTabFragment()
            photosFragment.setArguments(Bundle().apply {
                if (userId != 0) putInt("FriendsGroupsFragment.user", -userId)
                if (isAdmin) putBoolean("is_admin", isAdmin)
                if (adminLevel > 0) putInt("admin_level", adminLevel)
            })
            val videosFragment: androidx.fragment.app.Fragment = VideosTabFragment()
            videosFragment.setArguments(Bundle().apply {
                if (userId != 0) {
                    putInt("FriendsGroupsFragment.user", -userId)
                    // Only runs with a nonzero userId and takes the flag from the group when it is
                    // a VKApiCommunity, otherwise false; the line below then overwrites it with
                    // true whenever isAdmin is set, so the community value survives only when
                    // isAdmin is false.
                    putBoolean("is_admin", (group as? VKApiCommunity)?.is_admin
                            ?: false)
                }
                if (isAdmin) putBoolean("is_admin", isAdmin)
                if (adminLevel > 0) putInt("admin_level", adminLevel)
            })
            val albumsFragment: androidx.fragment.app.Fragment = AlbumsTabFragment()
            albumsFragment.setArguments(Bundle().apply {
                if (userId != 0) putInt("FriendsGroupsFragment.user", userId)
                if (isAdmin) putBoolean("is_admin", isAdmin)
                if (adminLevel > 0) putInt("admin_level", adminLevel)
            })
            val docsFragment: androidx.fragment.app.Fragment = DocsTabFragment()
            docsFragment.setArguments(Bundle().apply {
                if (userId != 0) putInt("com.alsarex.kontakt.activity.DocsActivity.owner_id", -userId)
                if (isAdmin) putBoolean("is_admin", isAdmin)
                if (adminLevel > 0) putInt("admin_level", adminLevel)
            })

            // Insertion order fixes the positions: topics 0, followers 1, albums 2, photos 3,
            // videos 4, docs 5. Only position 0 has sort enabled, matching the TopicsTabFragment
            // cast used by the sort actions.
            adapter!!.addFragment(topicsFragment, getString(R.string.topics))
            adapter!!.addFragment(membersFragment, getString(R.string.followers))
            adapter!!.addFragment(albumsFragment, getString(R.string.albums))
            adapter!!.addFragment(photosFragment, getString(R.string.photos))
            adapter!!.addFragment(videosFragment, getString(R.string.videos))
            adapter!!.addFragment(docsFragment, getString(R.string.docs))
        }

        viewPager.adapter = adapter
        // Keeps one page on each side of the current one alive.
        viewPager.offscreenPageLimit = 1
        // Set after the adapter is attached so the pager has pages to move to.
        viewPager.currentItem = tab

        // Cleared first so this layout holds only the listener added here plus the one
        // setupWithViewPager adds.
        tabLayout.clearOnTabSelectedListeners()
        tabLayout.addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                super.onTabSelected(tab)
                adapter?.getItem(tab.position)
                // menu is null until onCreateOptionsMenu has run; the safe call then skips the
                // toggle, and onCreateOptionsMenu sets visibility itself from the current item.
                menu?.findItem(R.id.action_sort)?.isVisible = sortEnabled[tab.position]
            }
        })
        tabLayout.setupWithViewPager(viewPager)

        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up closes the hosting activity instead of popping a back stack.
            android.R.id.home -> activity?.finish()
            // instantiateItem returns the fragment already held for the current position; on any
            // tab but topics the cast gives null and nothing happens. Create order uses offsets ±2
            // and update order ±1, with negative values for ascending.
            R.id.action_create_asc -> (adapter?.instantiateItem(viewPager, viewPager.currentItem) as? TopicsTabFragment)?.setOffset(-2)
            R.id.action_create_desc -> (adapter?.instantiateItem(viewPager, viewPager.currentItem) as? TopicsTabFragment)?.setOffset(2)
            R.id.action_update_asc -> (adapter?.instantiateItem(viewPager, viewPager.currentItem) as? TopicsTabFragment)?.setOffset(-1)
            R.id.action_update_desc -> (adapter?.instantiateItem(viewPager, viewPager.currentItem) as? TopicsTabFragment)?.setOffset(1)
        }
        // Reports every item as handled, including ones not matched above.
        return true
    }

    /**
     * Holds fragments and titles in two parallel lists that addFragment keeps at the same index;
     * setupWithViewPager takes tab labels from getPageTitle.
     */
    inner class ObjectsPagerAdapter(manager: androidx.fragment.app.FragmentManager) : androidx.fragment.app.FragmentPagerAdapter(manager) {
        private val fragmentList = ArrayList<androidx.fragment.app.Fragment>()
        private val titleList = ArrayList<String>()

        override fun getCount(): Int {
            return fragmentList.size
        }

        override fun getItem(position: Int): androidx.fragment.app.Fragment {
            return fragmentList[position]
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titleList[position]
        }

        fun addFragment(fragment: androidx.fragment.app.Fragment, title: String) {
            fragmentList.add(fragment)
            titleList.add(title)
        }
    }

    override fun onResume() {
        super.onResume()
        // Applies the app bar colors again on each resume, on top of the call made in
        // onCreateView.
        context?.applyAppBarColor(appBarLayout, toolbarUserView, tabLayout)
    }
}
