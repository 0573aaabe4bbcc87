/*
 * Shows a toolbar and a tab strip above a ViewPager that pages through seven favourites lists.
 * onCreateView sets the toolbar as the host's action bar, colours the toolbar and tabs, and builds
 * the pager adapter once. It then links the tabs to the pager and opens the page given by the
 * "page_num" argument. onResume applies the colour again, and the adapter keeps each page's
 * fragment and title in two lists added together.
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
import app.favourites.FavouriteGroupsFragment
import app.favourites.FavouriteLinksFragment
import app.favourites.FavouritePeopleFragment
import app.favourites.FavouritesArticlesFragment
import app.favourites.FavouritesPostsFragment
import app.favourites.FavouritesProductsFragment
import app.favourites.FavouritesVideosFragment
import app.kontakt.extensions.NavigationUtils
import com.google.android.material.tabs.TabLayout

/**
* Tabs fragment with view pager
* Contains: favourite people, groups, posts, articles, links, videos and products in separated tabs
*/
class TabsFragment : Fragment() {

    private lateinit var mTabLayout: TabLayout
    private lateinit var mViewPager: ViewPager
    private lateinit var mToolbar: Toolbar
    /**
     * Built only on the first onCreateView, so when the view is rebuilt while this fragment
     * instance lives, the same child fragments are reused.
     */
    private var pagerAdapter: TabsPagerAdapter? = null

    /**
     * Reads the toolbar colour again each time the fragment resumes, so the toolbar and tabs show
     * the current value and not only the one read when the view was created.
     */
    override fun onResume() {
        super.onResume()
        context?.let {
            val color = NavigationUtils.getToolbarColor(it)
            mToolbar.setBackgroundColor(color)
            mTabLayout.setBackgroundColor(color)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tabs, container, false)

        mTabLayout = view.findViewById(R.id.tabs)

        mViewPager = view.findViewById(R.id.viewpager)

        mToolbar = view.findViewById(R.id.toolbar)

        // Only an AppCompatActivity host takes the toolbar as its action bar, with an up arrow and
        // title; for any other host it stays a plain view.
        activity?.let {
            if (it is AppCompatActivity) {
                it.setSupportActionBar(mToolbar)

                it.supportActionBar?.apply {
                    setDisplayHomeAsUpEnabled(true)
                    setDisplayShowHomeEnabled(true)
                    setTitle(it.getString(R.string.title_faves))
                }
            }
        }

        context?.let {
            val color = NavigationUtils.getToolbarColor(it)
            mToolbar.setBackgroundColor(color)
            mTabLayout.setBackgroundColor(color)
        }

        if (pagerAdapter == null) {
            pagerAdapter = TabsPagerAdapter(childFragmentManager)
            pagerAdapter?.apply {
                // The call order fixes tab order and the index that "page_num" selects: 0 is
                // people, 2 is posts and 6 is products.
                addFragment(FavouritePeopleFragment(), getString(R.string.favourites_people))
                addFragment(FavouriteGroupsFragment(), getString(R.string.groups))
                addFragment(FavouritesPostsFragment(), getString(R.string.favourites_posts))
                addFragment(FavouritesArticlesFragment(), getString(R.string.favourite_articles))
                addFragment(FavouriteLinksFragment(), getString(R.string.favourites_links))
                addFragment(FavouritesVideosFragment(), getString(R.string.favourites_videos))
                addFragment(FavouritesProductsFragment(), getString(R.string.favourite_products))
            }
        }

        // Set up the ViewPager with the sections adapter.
        mViewPager.adapter = pagerAdapter
        // Keeps one page on each side of the current one alive.
        mViewPager.offscreenPageLimit = 1
        mTabLayout.apply {
            setupWithViewPager(mViewPager)
            // Removes the listener that setupWithViewPager just added, along with any others, so
            // only the listener added next moves the pager.
            clearOnTabSelectedListeners()
            addOnTabSelectedListener(TabSelectedListener(mViewPager))
        }

        arguments?.let {
            // If the key is missing the first tab is used.
            mViewPager.currentItem = it.getInt("page_num", 0)
        }

        return view
    }

    /**
     * Adds nothing to the parent, which moves the pager to the selected tab.
     */
    class TabSelectedListener(pager: ViewPager) : TabLayout.ViewPagerOnTabSelectedListener(pager) {
        override fun onTabSelected(tab: TabLayout.Tab) {
            super.onTabSelected(tab)
        }
    }

    class TabsPagerAdapter(manager: FragmentManager): FragmentPagerAdapter(manager) {
        /**
         * Parallel to the titles list: index i in both belongs to the same page, and addFragment
         * keeps their sizes equal.
         */
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getCount(): Int = mFragmentList.size

        override fun getPageTitle(position: Int): CharSequence = mFragmentTitleList[position]

        /**
         * Returns the stored instance instead of creating a new fragment on each call.
         */
        override fun getItem(position: Int): Fragment = mFragmentList[position]

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }
    }

}
