/*
 * Shows a toolbar over a three-tab pager of liked posts, photos and videos. onCreateView makes the
 * toolbar the activity's action bar, paints toolbar and tab strip with getToolbarColor, and links
 * pager, adapter and tab strip; onResume repaints both with the same colour. The adapter lives in
 * a field, so it and its three page fragments are built on the first view creation only and reused
 * whenever the view is created again.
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
import app.favourites.FavouritesLikedPostsFragment
import app.favourites.LikedPhotosFragment
import app.favourites.FavouritesLikedVideosFragment
import com.alsarex.kontakt.R
import com.google.android.material.tabs.TabLayout

class FavouritesFragment : Fragment() {
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var toolbar: Toolbar

    /**
     * Null until the first onCreateView. It then stays set across view recreation, so the three
     * pages are added once rather than again with each new view.
     */
    private var tabsAdapter: FavouritesTabsAdapter? = null

    override fun onResume() {
        super.onResume()

        context?.let {
            val color = it.getToolbarColor()
            toolbar.setBackgroundColor(color)
            tabLayout.setBackgroundColor(color)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_tabs, container, false)
        val context = v.context
        tabLayout = v.findViewById(R.id.tabs)
        viewPager = v.findViewById(R.id.viewpager)
        toolbar = v.findViewById(R.id.toolbar)

        (activity as? AppCompatActivity)?.run {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setTitle(getString(R.string.favourite))
        }
        val color = context.getToolbarColor()
        toolbar.setBackgroundColor(color)
        tabLayout.setBackgroundColor(color)

        if (tabsAdapter == null) {
            tabsAdapter = FavouritesTabsAdapter(childFragmentManager)

            tabsAdapter?.addFragment(FavouritesLikedPostsFragment(), getString(R.string.favourites_posts))
            tabsAdapter?.addFragment(LikedPhotosFragment(), getString(R.string.favourites_photos))
            tabsAdapter?.addFragment(FavouritesLikedVideosFragment(), getString(R.string.favourites_videos))
        }
        viewPager.adapter = tabsAdapter
        // Keeps one page on each side of the current one alive, so on the middle tab all three
        // pages are held at once.
        viewPager.offscreenPageLimit = 1
        tabLayout.setupWithViewPager(viewPager)
        // setupWithViewPager registers its own tab listener; clearing all listeners first leaves
        // only the one added next to move the pager when a tab is picked.
        tabLayout.clearOnTabSelectedListeners()
        tabLayout.addOnTabSelectedListener(
            FavouritesTabSelectListener(viewPager)
        )

        return v
    }

    /**
     * Pages and titles sit in two parallel lists filled only by addFragment, so index i in each
     * belongs to the same tab; getPageTitle and getItem expect a position below getCount.
     */
    internal inner class FavouritesTabsAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getCount(): Int = fragmentList.size

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }

        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }
    }

    /**
     * Adds no behaviour: the base class sets the pager's current item to the picked tab's
     * position.
     */
    internal class FavouritesTabSelectListener(viewPager: ViewPager) : TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
        override fun onTabSelected(tab: TabLayout.Tab) {
            super.onTabSelected(tab)
        }
    }
}
