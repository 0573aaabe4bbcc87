/*
 * Builds a tabbed screen for managing groups by role. onCreateView inflates the layout, binds the
 * views, installs the toolbar as the action bar and tints the toolbar and tabs with the theme
 * color; onResume tints them again. It reads a user id and a tab from the arguments, then builds
 * the pager adapter only once per fragment instance. Each of the three list pages gets its own
 * copy of those arguments, with the tab value replaced by that page's role. The ViewPager is then
 * wired to the TabLayout so that swiping and tapping tabs stay in sync.
 */
package com.alsarex.kontakt.fragment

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
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.navigation.ThemeUtils
import com.google.android.material.tabs.TabLayout

/**
 * Hosts three tabs, each a GroupsAdminListFragment built from the same user id and its own role.
 */
class GroupsAdminFragment : Fragment() {
    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar
    @BindView(R.id.tab_layout)
    lateinit var mTabLayout: TabLayout
    @BindView(R.id.view_pager)
    lateinit var mViewPager: ViewPager

    /**
     * Kept across view recreation, since it is a field of the fragment and not of the view; while
     * it is non-null the pages are not rebuilt, so addFragment runs only once per instance and no
     * duplicate tabs appear.
     */
    private var pagerAdapter: TabPagerAdapter? = null
    /**
     * Stays 0 when the arguments carry no user id.
     */
    private var userId: Int = 0
    private var tab: String? = null

    /**
     * Repeats the tint from onCreateView each time the fragment resumes, so the bars follow the
     * color ThemeUtils returns at that moment.
     */
    override fun onResume() {
        super.onResume()
        // Set the group theme
        context?.let {
            val themeColor: Int = ThemeUtils.getThemeColor(it)
            mToolbar.setBackgroundColor(themeColor)
            mTabLayout.setBackgroundColor(themeColor)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inits
        val rootView: View = inflater.inflate(R.layout.fragment_fix_tabs, container, false)
        // Must run before any lateinit view field is touched; reading one before binding throws
        // UninitializedPropertyAccessException.
        ButterKnife.bind(this, rootView)

        // Toolbar
        val component = activity
        // A null activity, or one that is not an AppCompatActivity, skips the action bar setup and
        // leaves the toolbar as a plain view.
        if (component is AppCompatActivity) {
            component.setSupportActionBar(mToolbar)
            component.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            component.supportActionBar?.setHomeButtonEnabled(true)
            component.supportActionBar?.title = component.getString(R.string.group_manage)
        }

        // Set the group theme
        context?.let {
            val themeColor: Int = ThemeUtils.getThemeColor(it)
            mToolbar.setBackgroundColor(themeColor)
            mTabLayout.setBackgroundColor(themeColor)
        }

        // Arguments
        val args = arguments

        // A missing key leaves the field at its previous value.
        if (args != null) {
            if (args.containsKey("com.alsarex.kontakt.activity.UserObjectsActivity.user_id"))
                this.userId = args.getInt("com.alsarex.kontakt.activity.UserObjectsActivity.user_id")
            if (args.containsKey("com.alsarex.kontakt.activity.GroupObjectsActivity.tab"))
                this.tab = args.getString("com.alsarex.kontakt.activity.GroupObjectsActivity.tab")
        }

        if (pagerAdapter == null) {
            this.pagerAdapter = TabPagerAdapter(childFragmentManager)

            // All three pages get a copy of this Bundle with their own role as the tab.
            val fragmentArgs = Bundle()
            fragmentArgs.putInt("com.alsarex.kontakt.activity.UserObjectsActivity.user_id", this.userId)
            fragmentArgs.putString("com.alsarex.kontakt.activity.GroupObjectsActivity.tab", this.tab)

            val fragmentAdmin = GroupsAdminListFragment()
            // Bundle(fragmentArgs) copies the mappings into a new Bundle, so overwriting the tab
            // here does not affect the other two pages.
            fragmentAdmin.arguments = Bundle(fragmentArgs).apply { putString("com.alsarex.kontakt.activity.GroupObjectsActivity.tab", "admin") }

            val fragmentEditor = GroupsAdminListFragment()
            fragmentEditor.arguments = Bundle(fragmentArgs).apply { putString("com.alsarex.kontakt.activity.GroupObjectsActivity.tab", "editor") }

            val fragmentModer = GroupsAdminListFragment()
            fragmentModer.arguments = Bundle(fragmentArgs).apply { putString("com.alsarex.kontakt.activity.GroupObjectsActivity.tab", "moder") }

            // The call order fixes the tab positions (0 admin, 1 editor, 2 moder), and each title
            // lands at the same index as its page.
            pagerAdapter?.addFragment(fragmentAdmin, getString(R.string.groups_admin_short))
            pagerAdapter?.addFragment(fragmentEditor, getString(R.string.groups_editor_short))
            pagerAdapter?.addFragment(fragmentModer, getString(R.string.groups_moder_short))
        }

        mViewPager.adapter = pagerAdapter
        // With three pages and a limit of 1, showing the middle page keeps both neighbours alive,
        // while showing page 0 keeps only page 1.
        mViewPager.offscreenPageLimit = 1
        mTabLayout.setupWithViewPager(mViewPager)
        // setupWithViewPager registers its own selection listener; clearing all listeners first
        // and then adding one means exactly one listener switches pages on tab selection.
        mTabLayout.clearOnTabSelectedListeners()
        mTabLayout.addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                super.onTabSelected(tab)
            }
        })

        return rootView
    }

    /**
     * Holds two parallel lists, so index i in fragmentList and titleList always describes the same
     * page. getItem returns the stored instances rather than creating new ones.
     */
    open inner class TabPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragmentList = ArrayList<Fragment>()
        private val titleList = ArrayList<String>()

        override fun getCount(): Int {
            return fragmentList.size
        }

        /**
         * An index outside 0 until fragmentList.size throws IndexOutOfBoundsException.
         */
        override fun getItem(arg0: Int): Fragment {
            return fragmentList[arg0]
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragmentList.add(fragment)
            titleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titleList[position]
        }
    }
}
