/*
 * Shows a group's management lists as three swipeable tabs under a themed toolbar. onCreateView
 * inflates the layout and binds the views, then reads the group id, the starting tab and the admin
 * flags from the fragment arguments. It builds one child fragment per list and copies those values
 * into each child's own arguments. PageAdapter holds the children and their titles in matching
 * order, and the ViewPager and TabLayout are wired to it last. The app bar theme is applied once
 * the toolbar is installed and again on every resume.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.o
import androidx.viewpager.widget.ViewPager
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.group.manage.lists.GroupBannedFragment
import com.alsarex.kontakt.fragment.group.manage.lists.GroupInvitedFragment
import com.alsarex.kontakt.fragment.group.manage.lists.GroupRequestsFragment
import com.alsarex.kontakt.navigation.ThemeUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import java.util.ArrayList

class GroupManageListsFragment : Fragment() {

    @BindView(R.id.app_bar)
    lateinit var mAppBarLayout: AppBarLayout

    @BindView(R.id.tabs)
    lateinit var mTabLayout: TabLayout

    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar

    @BindView(R.id.view_pager)
    lateinit var mViewPager: ViewPager


    /**
     * Stays 0 when the "group_id" argument is absent; it is copied unchanged into every child's
     * arguments.
     */
    private var groupId = 0
    /**
     * Index into the pager's tab order, not the order the fragments are built in: 0 is requests, 1
     * invited, 2 banned, so a "tab" of 2 opens the banned list.
     */
    private var initialTab = 0

    private var isAdmin: Boolean = false
    private var adminLevel: Int = 0

    /**
     * Reapplies the app bar theme each time the fragment comes back to the foreground, not only on
     * first creation; it is skipped when the fragment has no context.
     */
    override fun onResume() {
        super.onResume()
        context?.let {
            ThemeUtils.applyAppBarTheme(it, mAppBarLayout, mToolbar, mTabLayout)
        }
    }


    /**
     * 创建VIEW
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_requests, container, false)

        // Must run before any use of the lateinit view fields, which otherwise throw an
        // uninitialized property error.
        ButterKnife.bind(this, view)


        /*
         arguments checks
         */
        arguments?.let {

            if (it.containsKey("group_id"))
                groupId = it.getInt("group_id")

            if (it.containsKey("tab"))
                initialTab = it.getInt("tab")

            if (it.containsKey("is_admin"))
                isAdmin = it.getBoolean("is_admin", false)

            if (it.containsKey("admin_level"))
                adminLevel = it.getInt("admin_level", 0)

        }

        /*
         toolban
         */
        activity
                ?.let {

                    // The toolbar is installed only when the host is an AppCompatActivity; any
                    // other host gets no action bar setup.
                    if (it is AppCompatActivity) {

                        (it as AppCompatActivity).setSupportActionBar(this.mToolbar)
                        it.supportActionBar
                                ?.d(true)

                        it.supportActionBar
                                ?.e(true)

                        it.supportActionBar
                                ?.a(it.getString(R.string.group_manage))

                    }

                }

        /*
         after toolbar specially
         */
        context?.let {
            ThemeUtils.applyAppBarTheme(it, mAppBarLayout, mToolbar, mTabLayout)
        }


        /*
         adapter
         */
        val pager = this.PageAdapter(childFragmentManager)


        /*
         fragments
          */
        val requestsFragment = GroupRequestsFragment()
        val requestsFragmentData = Bundle()
        requestsFragmentData.putInt("group_id", this.groupId)
        // The admin keys are written only when set, so for a non-admin a child finds the key
        // missing rather than holding false or 0.
        if (isAdmin) requestsFragmentData.putBoolean("is_admin", isAdmin)
        if (adminLevel > 0) requestsFragmentData.putInt("admin_level", adminLevel)
        requestsFragment.arguments = requestsFragmentData

        val bannedFragment = GroupBannedFragment()
        val bannedFragmentData = Bundle()
        bannedFragmentData.putInt("group_id", this.groupId)
        if (isAdmin) bannedFragmentData.putBoolean("is_admin", isAdmin)
        if (adminLevel > 0) bannedFragmentData.putInt("admin_level", adminLevel)
        bannedFragment.arguments = bannedFragmentData

        val invitedFragment = GroupInvitedFragment()
        val invitedFragmentData = Bundle()
        invitedFragmentData.putInt("group_id", this.groupId)
        if (isAdmin) invitedFragmentData.putBoolean("is_admin", isAdmin)
        if (adminLevel > 0) invitedFragmentData.putInt("admin_level", adminLevel)
        invitedFragment.arguments = invitedFragmentData


        /*
         add
         */
        pager.addFragment(requestsFragment, this.getString(R.string.group_get_requests))
        // Tabs are added as requests, invited, banned, which fixes the positions that initialTab
        // selects.
        pager.addFragment(invitedFragment, this.getString(R.string.group_get_invited))
        pager.addFragment(bannedFragment, this.getString(R.string.group_get_banned))


        /*
         preparation
         */
        mViewPager.adapter = pager
        // With three pages and a limit of three, every page is kept alive while swiping, so none
        // is rebuilt when the user returns to it.
        mViewPager.offscreenPageLimit = pager.count
        mViewPager.currentItem = initialTab
        // Runs after the adapter is set, so the tabs are built from getPageTitle in the same order
        // as the pages.
        mTabLayout.setupWithViewPager(mViewPager)

        return view
    }


    /**
     * Keeps fragments and titles in two parallel lists that addFragment grows together, so a
     * position names the same page in both; a position past the last added page throws
     * IndexOutOfBoundsException.
     */
    inner class PageAdapter(manager: FragmentManager) : o(manager) {

        private val titles = ArrayList<String>()
        private val fragments = ArrayList<Fragment>()

        override fun getItem(position: Int): Fragment {
            return this.fragments[position]
        }

        override fun getCount(): Int {
            return this.fragments.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            this.fragments.add(fragment)
            this.titles.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return this.titles[position]
        }


    }

    companion object
}
