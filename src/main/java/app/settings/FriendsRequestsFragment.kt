/*
 * Builds a requests screen with a toolbar and a three-tab pager: incoming requests, outgoing
 * requests and followers. onCreateView inflates the layout, makes the toolbar the host's action
 * bar, colours the bars and fills the inner pager adapter before attaching it. The two requests
 * tabs are the same fragment class and differ only by a boolean argument. The followers tab gets
 * the current user id only when it is non-zero. The bar colours are applied in onCreateView and
 * again in onStart.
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
import app.kontakt.extensions.NavigationUtils
import app.requests.FollowersTabFragment
import app.requests.RequestsTabFragment
import com.alsarex.kontakt.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import api.APIManager
import java.util.ArrayList

class FriendsRequestsFragment : Fragment() {

    private lateinit var toolbar: Toolbar
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager

    private var userId: Int = 0
    
    override fun onStart() {
        super.onStart()
        
        // Colours are reapplied on every start, not only on first creation; when the fragment has
        // no context the call is skipped.
        context?.let { 
            NavigationUtils.applyBarColors(it, appBarLayout, toolbar, tabLayout)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_requests, container, false)
        appBarLayout = view.findViewById(R.id.appbar)
        tabLayout = view.findViewById(R.id.tabs)
        viewPager = view.findViewById(R.id.viewpager)

        toolbar = view.findViewById(R.id.toolbar)
        // A host that is not an AppCompatActivity gets no action bar, up button or title, but the
        // pager is still built.
        val activity = this.activity as? AppCompatActivity
        activity?.apply {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.title = getString(R.string.friends_requests)
        }

        context?.let {
            NavigationUtils.applyBarColors(it, appBarLayout, toolbar, tabLayout)
        }

        // An id of 0 is treated as having no user; the followers tab below relies on this.
        userId = APIManager.getUserId()
        val adapter = FriendsPagerAdapter(childFragmentManager)

        // Both requests tabs share this key: false marks the incoming tab, true the outgoing one.
        RequestsTabFragment().apply {
            arguments = Bundle().apply {
                putBoolean("FriendsRequestsFragment.out", false)
            }
        }.also {
            adapter.addFragment(it, getString(R.string.friends_requests_in))
        }
        RequestsTabFragment().apply {
            arguments = Bundle().apply {
                putBoolean("FriendsRequestsFragment.out", true)
            }
        }.also {
            adapter.addFragment(it, getString(R.string.friends_requests_out))
        }

        FollowersTabFragment().apply {
            arguments = Bundle().apply {
                // With an id of 0 the key is left out, so the followers tab reads its own default.
                if (userId != 0)
                    putInt("FriendsGroupsFragment.user", userId)
            }
        }.also {
            adapter.addFragment(it, getString(R.string.friends_followers))
        }

        viewPager.adapter = adapter
        // The limit equals the page count (3 here), so every tab stays alive and switching tabs
        // never rebuilds them.
        viewPager.offscreenPageLimit = adapter.count
        // This must run after the adapter is set, because the tab labels come from getPageTitle.
        tabLayout.setupWithViewPager(viewPager)

        return view
    }

    /**
     * Keeps pages and titles in two lists of equal length, since addFragment appends to both. It
     * does not call notifyDataSetChanged, so all pages are added before the adapter is attached to
     * the pager.
     */
    inner class FriendsPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
        private val fragments = ArrayList<Fragment>()
        private val fragmentTitles = ArrayList<String>()

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            // position must be below getCount(); the title lists and page lists share indexes.
            return fragmentTitles[position]
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            fragmentTitles.add(title)
        }
    }

    companion object
}
