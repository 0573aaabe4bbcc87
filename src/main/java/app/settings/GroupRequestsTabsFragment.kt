/*
 * Hosts three paged tabs for a group's requests, invited members and banned members under a
 * toolbar titled for group management. onCreateView reads the group id, starting tab and admin
 * values from the arguments and sets up the action bar. It then builds each tab fragment with its
 * own argument bundle carrying those same values. All tabs stay attached because the offscreen
 * limit equals the page count, and the tab strip follows the pager. App bar colors are applied at
 * creation and again on every resume.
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

import com.alsarex.kontakt.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

import app.kontakt.extensions.applyAppBarColor

import app.group.tabs.GroupBannedTabFragment
import app.group.tabs.GroupInvitedTabFragment
import app.group.tabs.GroupRequestsTabFragment

class GroupRequestsTabsFragment : Fragment() {

    //region variables

    private lateinit var appBarLayout: AppBarLayout
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var toolbar: Toolbar
    /**
     * Defaults used when the matching argument is absent: group 0, first tab, not admin, level 0.
     */
    private var groupId: Int = 0
    private var isAdmin: Boolean = false
    private var adminLevel: Int = 0
    private var initialTab: Int = 0

    //endregion

    //region lifecycle
    override fun onResume() {
        super.onResume()
        context?.let {
            it.applyAppBarColor(appBarLayout, toolbar, tabLayout)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_requests, container, false)
        appBarLayout = root.findViewById(R.id.appbar)
        tabLayout = root.findViewById(R.id.tabs)
        viewPager = root.findViewById(R.id.viewpager)
        toolbar = root.findViewById(R.id.toolbar)
        arguments?.let {
            // Each key is read only when present, so a missing key leaves the field at its
            // default.
            if (it.containsKey("group_id")) {
                groupId = it.getInt("group_id")
            }
            if (it.containsKey("tab")) {
                initialTab = it.getInt("tab")
            }
            if (it.containsKey("is_admin")) {
                isAdmin = it.getBoolean("is_admin", false)
            }
            if (it.containsKey("admin_level")) {
                adminLevel = it.getInt("admin_level", 0)
            }
        }
        (activity as? AppCompatActivity)?.let {
            it.setSupportActionBar(toolbar)
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.supportActionBar?.setDisplayShowHomeEnabled(true)
            it.supportActionBar?.setTitle(it.getString(R.string.group_manage))
        }
        context?.let {
            it.applyAppBarColor(appBarLayout, toolbar, tabLayout)
        }
        val pagerAdapter = RequestsPagerAdapter(childFragmentManager)
        pagerAdapter.addFragment(GroupRequestsTabFragment().apply {
            setArguments(Bundle().apply {
                putInt("group_id", groupId)
                // is_admin is written only when true and admin_level only when positive. A child
                // tab therefore finds no key where the value is false or zero, so its own defaults
                // apply there.
                if (isAdmin) {
                    putBoolean("is_admin", isAdmin)
                }
                if (adminLevel > 0) {
                    putInt("admin_level", adminLevel)
                }
            })
        }, getString(R.string.group_get_requests))

        pagerAdapter.addFragment(GroupInvitedTabFragment().apply {
            setArguments(Bundle().apply {
                putInt("group_id", groupId)
                if (isAdmin) {
                    putBoolean("is_admin", isAdmin)
                }
                if (adminLevel > 0) {
                    putInt("admin_level", adminLevel)
                }
            })
        }, getString(R.string.group_get_invited))

        pagerAdapter.addFragment(GroupBannedTabFragment().apply {
            setArguments(Bundle().apply {
                putInt("group_id", groupId)
                if (isAdmin) {
                    putBoolean("is_admin", isAdmin)
                }
                if (adminLevel > 0) {
                    putInt("admin_level", adminLevel)
                }
            })
        }, getString(R.string.group_get_banned))
        viewPager.adapter = pagerAdapter
        // With three pages the limit is 3, more than the two neighbours any page can have. No tab
        // is detached while the user swipes.
        viewPager.offscreenPageLimit = pagerAdapter.count
        // Set after the adapter is attached, because the pager needs its pages before one can be
        // selected.
        viewPager.currentItem = initialTab
        // Tab labels come from getPageTitle, so they are the titles passed to addFragment, in the
        // same order.
        tabLayout.setupWithViewPager(viewPager)
        return root
    }

    //endregion

    //region inner class
    inner class RequestsPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {

        /**
         * Both lists are filled together by addFragment, so one position indexes both a page and
         * its title.
         */
        private val fragmentList: MutableList<Fragment> = mutableListOf()
        private val titleList: MutableList<String> = mutableListOf()

        override fun getCount(): Int {
            return fragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titleList[position]
        }

        /**
         * Returns the instance built in onCreateView. The adapter creates no fragments itself.
         */
        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragmentList.add(fragment)
            titleList.add(title)
        }
    }

    //endregion
}
