/*
 * Shows a toolbar over a fixed three-tab pager listing the communities a user holds as admin,
 * editor or moderator. onCreateView sets up the action bar and toolbar colour, reads the user id
 * and starting tab from the arguments, builds the adapter on its first call only, and then links
 * pager and tab strip; onResume reapplies the colour. Each tab is a GroupsAdminTabFragment that
 * learns its role from its arguments.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.kontakt.extensions.getToolbarColor
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.GroupsAdminTabFragment
import com.google.android.material.tabs.TabLayout

class GroupManageFragment : Fragment() {
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var toolbar: Toolbar
    /**
     * Stays 0 when the arguments carry no user id; it must be read before the adapter is built
     * because every tab's arguments copy it.
     */
    private var userId: Int = 0
    /**
     * Expected to be one of the role names used below; null or any other value opens the first
     * tab.
     */
    private var initialTab: String? = null
    private var tabsAdapter: GroupTabsAdapter? = null

    override fun onResume() {
        super.onResume()
        context?.let {
            val color = it.getToolbarColor()
            toolbar.setBackgroundColor(color)
            tabLayout.setBackgroundColor(color)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_fix_tabs, container, false)
        tabLayout = v.findViewById(R.id.tabs)
        viewPager = v.findViewById(R.id.viewpager)
        toolbar = v.findViewById(R.id.toolbar)

        (activity as? AppCompatActivity)?.run {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setTitle(getString(R.string.group_manage))
        }
        context?.let {
            val color = it.getToolbarColor()
            toolbar.setBackgroundColor(color)
            tabLayout.setBackgroundColor(color)
        }

        // Arguments are read on every onCreateView, but the tab fragments receive the user id only
        // when the adapter is first built below.
        arguments?.let {
            if (it.containsKey("com.alsarex.kontakt.activity.UserObjectsActivity.user_id")) {
                userId = it.getInt("com.alsarex.kontakt.activity.UserObjectsActivity.user_id")
            }
            if (it.containsKey("com.alsarex.kontakt.activity.GroupObjectsActivity.tab")) {
                initialTab = it.getString("com.alsarex.kontakt.activity.GroupObjectsActivity.tab")
            }
        }

        if (tabsAdapter == null) {
            tabsAdapter = GroupTabsAdapter(childFragmentManager)
            // Every tab gets the user id and its own role, which picks the communities it lists.
            val bundle = Bundle()
            bundle.putInt("com.alsarex.kontakt.activity.UserObjectsActivity.user_id", userId)

            val groupsAdminFragment = GroupsAdminTabFragment()
            // Bundle(bundle) copies the shared bundle, so each tab gets the user id plus its own
            // role string without the three roles overwriting one another.
            groupsAdminFragment.setArguments(Bundle(bundle).apply { putString(GroupsAdminTabFragment.ARGUMENT_TAB, "admin") })
            val groupsEditorFragment = GroupsAdminTabFragment()
            groupsEditorFragment.setArguments(Bundle(bundle).apply { putString(GroupsAdminTabFragment.ARGUMENT_TAB, "editor") })
            val groupsModerFragment = GroupsAdminTabFragment()
            groupsModerFragment.setArguments(Bundle(bundle).apply { putString(GroupsAdminTabFragment.ARGUMENT_TAB, "moder") })

            tabsAdapter?.addFragment(groupsAdminFragment, getString(R.string.groups_admin_short))
            tabsAdapter?.addFragment(groupsEditorFragment, getString(R.string.groups_editor_short))
            tabsAdapter?.addFragment(groupsModerFragment, getString(R.string.groups_moder_short))
        }
        viewPager.adapter = tabsAdapter
        // The screen opens on the tab it was asked for (a restored pager keeps its own page).
        viewPager.currentItem = maxOf(0, listOf("admin", "editor", "moder").indexOf(initialTab))
        viewPager.offscreenPageLimit = 1
        tabLayout.setupWithViewPager(viewPager)
        // Removes the listener setupWithViewPager just added, so only the one added next moves the
        // pager when a tab is selected.
        tabLayout.clearOnTabSelectedListeners()
        tabLayout.addOnTabSelectedListener(GroupTabSelectListener(viewPager))

        return v
    }

    /**
     * Pages and titles sit in two parallel lists that grow together in addFragment; a position
     * must be below getCount for both lookups.
     */
    internal inner class GroupTabsAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getCount(): Int = fragmentList.size

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }

        override fun getItem(position: Int): Fragment = fragmentList[position]

        fun addFragment(fragment: Fragment, title: String) {
            fragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }
    }

    /**
     * Adds no behaviour: the base class moves the pager to the selected tab's position.
     */
    internal class GroupTabSelectListener(viewPager: ViewPager) : TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
        override fun onTabSelected(tab: TabLayout.Tab) {
            super.onTabSelected(tab)
        }
    }
}
