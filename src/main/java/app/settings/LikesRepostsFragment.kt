/*
 * Shows the likes and reposts of one object as tabs of LikesTabFragment pages in a ViewPager.
 * onCreateView reads the type, owner id, object id and reposts flag from the arguments, makes the
 * toolbar the activity's action bar, tints it and the tabs, then builds the pager adapter once.
 * Each page gets a fresh Bundle from createListFragment that passes those fields on with its own
 * flags. onResume tints again each time the fragment returns.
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
import androidx.viewpager.widget.ViewPager
import app.kontakt.extensions.getToolbarColor
import com.alsarex.kontakt.R
import com.google.android.material.tabs.TabLayout
import likes.LikesTabFragment

class LikesRepostsFragment : Fragment() {

    /**
     * When an argument is missing, type stays "post" and both ids stay 0.
     */
    private var type = "post"
    private var ownerId: Int = 0
    private var objectId: Int = 0
    /**
     * repostsOnly picks the starting tab and the page that is marked first.
     */
    private var repostsOnly = false

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var toolbar: Toolbar

    /**
     * This field lives with the fragment instance, so a later onCreateView reuses the pages
     * already built.
     */
    private var pagerAdapter: TabsPagerAdapter? = null

    /**
     * With repostsOnly false, only the likes page gets isFirst true. With it true, only the
     * reposts page does. The friends page never does.
     */
    private fun createListFragment(reposts: Boolean, friendsOnly: Boolean, isFirst: Boolean): LikesTabFragment {
        val fragment = LikesTabFragment()
        val args = Bundle()
        args.putString("type", type)
        args.putInt("owner_id", ownerId)
        args.putInt("object_id", objectId)
        args.putBoolean("LikesRepostsActivity.repostsOnly", reposts)
        args.putBoolean("LikesRepostsActivity.friendsOnly", friendsOnly)
        args.putBoolean("LikesRepostsActivity.isfirst", isFirst)

        fragment.arguments = args

        return fragment
    }

    override fun onResume() {
        super.onResume()

        context?.let { ctx ->
            val colorStatusBar = ctx.getToolbarColor()

            toolbar.setBackgroundColor(colorStatusBar)
            tabLayout.setBackgroundColor(colorStatusBar)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_likes_reposts, container, false)
        tabLayout = view!!.findViewById(R.id.tabs)
        viewPager = view.findViewById(R.id.viewpager)
        toolbar = view.findViewById(R.id.toolbar)

        val arguments = arguments
        if (arguments != null) {
            if (arguments.containsKey("type")) {
                // The current value is the default, so "post" is kept if the stored string is
                // null.
                type = arguments.getString("type", type)
            }
            if (arguments.containsKey("owner_id")) {
                ownerId = arguments.getInt("owner_id")
            }
            if (arguments.containsKey("object_id")) {
                objectId = arguments.getInt("object_id", objectId)
            }
            if (arguments.containsKey("LikesRepostsActivity.repostsOnly")) {
                repostsOnly = arguments.getBoolean("LikesRepostsActivity.repostsOnly", repostsOnly)
            }
        }

        val activity = activity
        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            activity.supportActionBar?.setDisplayShowHomeEnabled(true)
            activity.supportActionBar?.setTitle(activity.getString(R.string.likes_reposts_title))
        }

        context?.let { ctx ->
            val colorStatusBar = ctx.getToolbarColor()

            toolbar.setBackgroundColor(colorStatusBar)
            tabLayout.setBackgroundColor(colorStatusBar)
        }

        // Adding tabs on every onCreateView would duplicate them, so an existing adapter is reused
        // as is.
        if (pagerAdapter == null) {
            pagerAdapter = TabsPagerAdapter(childFragmentManager)

            val likesPage = createListFragment(false, false, !repostsOnly)
            pagerAdapter!!.addTab(likesPage, getString(R.string.likes_title))

            // Comments get no reposts tab, which leaves two tabs, with friends at index 1.
            if (type != "comment") {
                val repostsPage = createListFragment(true, false, (repostsOnly))
                pagerAdapter!!.addTab(repostsPage, getString(R.string.reposts_title))
            }

            val friendsPage = createListFragment(false, true, false)
            pagerAdapter!!.addTab(friendsPage, getString(R.string.title_friends))
        }

        viewPager.adapter = pagerAdapter
        // Keeps every page alive while swiping. The limit is 3 for posts and 2 for comments.
        viewPager.offscreenPageLimit = pagerAdapter?.count ?: 0
        // With three tabs, index 1 is reposts. With type "comment", index 1 is the friends tab.
        viewPager.currentItem = if (repostsOnly) 1 else 0
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        tabLayout.setupWithViewPager(viewPager)

        return view
    }

    /**
     * Fragments and titles sit in two parallel lists that addTab grows together, so one position
     * indexes both. A position past the count throws IndexOutOfBoundsException.
     */
    class TabsPagerAdapter(manager: FragmentManager) : androidx.fragment.app.FragmentPagerAdapter(manager) {

        private val fragmentList = ArrayList<Fragment>()
        private val titleList = ArrayList<String>()

        override fun getCount(): Int {
            return fragmentList.size
        }

        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titleList[position]
        }

        fun addTab(fragment: Fragment, title: String) {
            fragmentList.add(fragment)
            titleList.add(title)
        }

    }
}
