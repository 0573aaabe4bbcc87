/*
 * Shows favourites in five tabs: posts, photos, videos, people and links. The tabs are built once
 * into a FavouritesPagerAdapter and reattached to the ViewPager each time the view is recreated.
 * onCreateView binds the views, makes this toolbar the host activity's action bar with the
 * favourites title, and colours the toolbar and tabs from ThemeUtils. onResume repeats the
 * colouring.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import butterknife.BindView
import butterknife.ButterKnife

import com.alsarex.kontakt.R
import com.alsarex.kontakt.navigation.ThemeUtils
import com.google.android.material.tabs.TabLayout

class FavouritesFragment : androidx.fragment.app.Fragment() {

    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar

    @BindView(R.id.tab_layout)
    lateinit var mTabLayout: TabLayout

    @BindView(R.id.viewpager)
    lateinit var mViewPager: ViewPager

    /**
     * Survives view destruction, so the five child fragments are created once per fragment
     * instance.
     */
    private var pagerAdapter: FavouritesPagerAdapter? = null

    // Cache
    private var cache: HashMap<*, *>? = null

    /**
     * Colours the bars again on each resume so a theme change made while the fragment was hidden
     * shows on return.
     */
    override fun onResume() {
        super.onResume()

        context?.let {
            val color = ThemeUtils.getToolbarColor(it)
            mToolbar.setBackgroundColor(color)
            mTabLayout.setBackgroundColor(color)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_tabs, container, false)
        ButterKnife.bind(this, rootView)

        (activity as? androidx.appcompat.app.AppCompatActivity)?.apply {
            // Runs only when the host is an AppCompatActivity; any other host gets no action bar
            // setup.
            setSupportActionBar(mToolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.title = getString(R.string.favourite)
        }

        context?.let {
            val color = ThemeUtils.getToolbarColor(it)
            mToolbar.setBackgroundColor(color)
            mTabLayout.setBackgroundColor(color)
        }

        // The guard stops a recreated view from adding a second set of five pages to the same
        // adapter.
        if (pagerAdapter == null) {
            pagerAdapter = FavouritesPagerAdapter(childFragmentManager).apply {
                addFragment(com.alsarex.kontakt.fragment.favourites
                        .FavouritePostsFragment(), getString(R.string.favourites_posts))
                addFragment(com.alsarex.kontakt.fragment.favourites
                        .FavouritePhotosFragment(), getString(R.string.favourites_photos))
                addFragment(com.alsarex.kontakt.fragment.favourites
                        .FavouriteVideosFragment(), getString(R.string.favourites_videos))
                addFragment(com.alsarex.kontakt.fragment.favourites
                        .FavouritePeopleFragment(), getString(R.string.favourites_people))
                addFragment(com.alsarex.kontakt.fragment.favourites
                        .FavouriteLinksFragment(), getString(R.string.favourites_links))
            }
        }
        mViewPager.adapter = pagerAdapter
        // Keeps only the pages next to the current one alive, unlike DocsFragment, which keeps all
        // of its pages; on page 2, pages 1 and 3 are kept while pages 0 and 4 may lose their
        // views.
        mViewPager.offscreenPageLimit = 1
        mTabLayout.setupWithViewPager(mViewPager)
        mTabLayout.a()
        mTabLayout.a(object : TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
            override fun b(tab: TabLayout.Tab) {
                super.b(tab)
            }
        })

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * Does nothing when cache is null.
     */
    fun clearCache() {
        cache?.clear()
    }

    /**
     * Keeps fragments and titles in two parallel lists that only addFragment fills, so getItem and
     * getPageTitle agree on every position.
     */
    class FavouritesPagerAdapter(manager: androidx.fragment.app.FragmentManager) : androidx.fragment.app.FragmentPagerAdapter(manager) {
        private val mFragments = ArrayList<androidx.fragment.app.Fragment>()
        private val mFragmentTitles = ArrayList<String>()

        override fun getCount(): Int = mFragments.size

        /**
         * Returns the stored instance; a position past the count throws IndexOutOfBoundsException.
         */
        override fun getItem(position: Int): androidx.fragment.app.Fragment {
            return mFragments[position]
        }

        fun addFragment(fragment: androidx.fragment.app.Fragment, title: String) {
            mFragments.add(fragment)
            mFragmentTitles.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitles[position]
        }

    }
}
