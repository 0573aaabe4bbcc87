/*
 * Builds a three-tab screen of incoming requests, outgoing requests and followers, each page a
 * child fragment. onCreateView inflates the layout, binds the views with ButterKnife, sets up the
 * toolbar, prepares each page's Bundle and fills a TabPagerAdapter. It then hands the adapter to
 * the ViewPager and links the TabLayout to it. Theming runs at view creation and again on every
 * resume.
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
import androidx.fragment.app.o
import androidx.viewpager.widget.ViewPager
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.data.account.AccountManager
import com.alsarex.kontakt.fragment.friends.FollowersFragment
import com.alsarex.kontakt.fragment.friends.RequestsFragment
import com.alsarex.kontakt.navigation.ThemeUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

class FriendsRequestsFragment : Fragment() {

    companion object

    /**
     * Holds the signed-in user id read in onCreateView; 0 is treated as no user, so the followers
     * page then gets no user key.
     */
    private var ownerId: Int = 0

    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar

    @BindView(R.id.appbar)
    lateinit var mAppBarLayout: AppBarLayout

    @BindView(R.id.tabs)
    lateinit var mTabLayout: TabLayout

    @BindView(R.id.viewpager)
    lateinit var mViewPager: ViewPager

    override fun onResume() {
        super.onResume()
        // context is null once the fragment is detached, and the let then skips theming instead of
        // passing null.
        context?.let { ThemeUtils.applyTheme(it, mAppBarLayout, mToolbar, mTabLayout) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_requests, container, false)

        ButterKnife.bind(this, rootView)

        // setSupportActionBar exists only on AppCompatActivity, so any other host leaves the
        // toolbar unattached.
        if (getActivity() is AppCompatActivity) {
            val activity = getActivity() as AppCompatActivity
            activity.setSupportActionBar(mToolbar)
            activity.j()?.d(true)
            activity.j()?.e(true)
            activity.j()?.a(activity.getString(R.string.friends_requests))
        }

        context?.let { ThemeUtils.applyTheme(it, mAppBarLayout, mToolbar, mTabLayout) }

        ownerId = AccountManager.getUserId()

        val adapter = TabPagerAdapter(childFragmentManager)

        val requestsFragment = RequestsFragment()
        // Each page gets its own new Bundle, so later puts cannot change a Bundle already handed
        // to an earlier page.
        var args = Bundle()
        // The two RequestsFragment pages differ only by this flag: false here, true for the
        // second.
        args.putBoolean("FriendsRequestsFragment.out", false)
        requestsFragment.m(args)

        val requestsOutFragment = RequestsFragment()
        args = Bundle()
        args.putBoolean("FriendsRequestsFragment.out", true)
        requestsOutFragment.m(args)

        val followersFragment = FollowersFragment()
        args = Bundle()
        // With ownerId 0 the followers Bundle stays empty rather than carrying a 0 user.
        if (ownerId != 0) {
            args.putInt("FriendsGroupsFragment.user", ownerId)
        }
        followersFragment.m(args)

        // Call order fixes the tab order: index 0 incoming, 1 outgoing, 2 followers, each title
        // stored at its fragment's index.
        adapter.addFragment(requestsFragment, getString(R.string.friends_requests_in))
        adapter.addFragment(requestsOutFragment, getString(R.string.friends_requests_out))
        adapter.addFragment(followersFragment, getString(R.string.friends_followers))

        mViewPager.setAdapter(adapter)
        // a() returns 3 here, so up to 3 pages on each side of the current page are kept, which
        // covers all of them.
        mViewPager.setOffscreenPageLimit(adapter.a())
        mTabLayout.setupWithViewPager(mViewPager)

        return rootView
    }

    inner class TabPagerAdapter(manager: FragmentManager) : o(manager) {
        /**
         * Only addFragment appends, and it adds to both lists together, so index i in one always
         * matches index i in the other.
         */
        private val fragmentList = ArrayList<Fragment>()
        private val titleList = ArrayList<String>()

        override fun a(): Int {
            return fragmentList.size
        }

        /**
         * position must be below fragmentList.size; a larger one throws IndexOutOfBoundsException,
         * as does the title lookup.
         */
        override fun c(position: Int): Fragment {
            return fragmentList[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragmentList.add(fragment)
            titleList.add(title)
        }

        override fun a(position: Int): CharSequence? {
            return titleList[position]
        }
    }
}
