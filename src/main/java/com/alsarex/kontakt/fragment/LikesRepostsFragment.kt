/*
 * Builds a tabbed screen that lists who liked or reposted a source object, and which friends did.
 * It reads the object, its type, comment type, owner id and a reposts-first flag from the fragment
 * arguments. onCreateView binds the views, colours the toolbar and tabs with the theme colour, and
 * fills a TabsAdapter once with LikesListFragment pages whose argument bundles differ only in
 * their reposts, friends and first-page flags. The adapter is kept in a field, so a recreated view
 * reuses the same pages. onResume applies the toolbar colour again.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.os.Parcelable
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
import com.alsarex.kontakt.fragment.likes.LikesListFragment
import com.alsarex.kontakt.navigation.ThemeUtils
import com.google.android.material.tabs.TabLayout
import java.util.ArrayList
import java.util.HashMap

class LikesRepostsFragment : Fragment() {

    @BindView(R.id.view_pager)
    lateinit var mViewPager: ViewPager

    @BindView(R.id.tabs)
    lateinit var mTabLayout: TabLayout

    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar

    private var sourceObject: Parcelable? = null
    /**
     * Defaults to "post", which also decides whether a reposts tab is added; a "type" argument
     * replaces it.
     */
    private var type = "post"

    private var typeComment = "post"
    private var ownerId = 0
    /**
     * When true, the second tab is selected on open and the reposts page, not the likes page, is
     * flagged as first.
     */
    private var repostsOnly = false

    private var pagerAdapter: TabsAdapter? = null

    private var viewCache: HashMap<*, *>? = null

    /**
     * Applies the theme toolbar colour again on every resume, and is skipped while no context is
     * attached.
     */
    override fun onResume() {
        super.onResume()
        val activity = context

        if (activity != null) {
            val color = ThemeUtils.getToolbarColor(activity)

            mToolbar!!.setBackgroundColor(color)
            mTabLayout.setBackgroundColor(color)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_likes_reposts, container, false)

        // Binding has to happen before any of the lateinit views are touched below.
        ButterKnife.bind(this, view)

        val arguments = arguments

        if (arguments != null) {
            if (arguments.containsKey("type")) {
                type = arguments.getString("type", type)
            }

            if (arguments.containsKey("object")) {
                sourceObject = arguments.getParcelable("object")
            }

            if (arguments.containsKey("LikesRepostsActivity.repostsOnly")) {
                repostsOnly = arguments.getBoolean("LikesRepostsActivity.repostsOnly", repostsOnly)
            }

            if (arguments.containsKey("type_comment")) {
                typeComment = arguments.getString("type_comment", typeComment)
            }

            if (arguments.containsKey("owner_id")) {
                ownerId = arguments.getInt("owner_id")
            }
        }

        // Only an AppCompatActivity host gets the toolbar installed as its action bar, with the up
        // arrow and the title.
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).setSupportActionBar(mToolbar)
            (activity as AppCompatActivity).getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
            (activity as AppCompatActivity).getSupportActionBar()?.setDisplayShowHomeEnabled(true)
            (activity as AppCompatActivity).getSupportActionBar()?.setTitle((activity as AppCompatActivity).getString(R.string.likes_reposts_title))
        }

        val activity = context
        
        if (activity != null) {
            val color = ThemeUtils.getToolbarColor(activity)

            mToolbar!!.setBackgroundColor(color)
            mTabLayout.setBackgroundColor(color)
        }

        // Pages are built only on the first view creation; later calls keep the existing adapter
        // and its fragments.
        if (pagerAdapter == null) {
            val adapter = TabsAdapter(childFragmentManager)

            var fragment: Fragment = LikesListFragment()
            var bundle = Bundle()
            bundle.putParcelable("object", sourceObject)
            bundle.putString("type", type)
            bundle.putString("type_comment", typeComment)
            bundle.putInt("owner_id", ownerId)
            // This is the likes page, with neither filter set. Its isfirst is the inverse of
            // repostsOnly: repostsOnly=false gives isfirst=true here and false on the reposts
            // page.
            bundle.putBoolean("LikesRepostsActivity.repostsOnly", false)
            bundle.putBoolean("LikesRepostsActivity.friendsOnly", false)
            bundle.putBoolean("LikesRepostsActivity.isfirst", !repostsOnly)
            fragment.arguments = bundle

            adapter.addFragment(fragment, getString(R.string.likes_title))

            // Only these three types get a reposts tab, so they show three tabs and any other type
            // shows two (likes, friends).
            if (type == "post" || type == "photo" || type == "video") {
                fragment = LikesListFragment()
                bundle = Bundle()
                bundle.putParcelable("object", sourceObject)
                bundle.putString("type", type)
                bundle.putString("type_comment", typeComment)
                bundle.putInt("owner_id", ownerId)
                bundle.putBoolean("LikesRepostsActivity.repostsOnly", true)
                bundle.putBoolean("LikesRepostsActivity.friendsOnly", false)
                bundle.putBoolean("LikesRepostsActivity.isfirst", repostsOnly)
                fragment.arguments = bundle

                adapter.addFragment(fragment, getString(R.string.reposts_title))
            }

            fragment = LikesListFragment()
            bundle = Bundle()
            bundle.putParcelable("object", sourceObject)
            bundle.putString("type", type)
            bundle.putString("type_comment", typeComment)
            bundle.putInt("owner_id", ownerId)
            bundle.putBoolean("LikesRepostsActivity.repostsOnly", false)
            // The friends page is never flagged as first.
            bundle.putBoolean("LikesRepostsActivity.friendsOnly", true)
            bundle.putBoolean("LikesRepostsActivity.isfirst", false)
            fragment.arguments = bundle

            adapter.addFragment(fragment, getString(R.string.title_friends))

            pagerAdapter = adapter
        }

        mViewPager.adapter = pagerAdapter
        // Keeps every page alive off-screen; three pages give a limit of 3.
        mViewPager.offscreenPageLimit = pagerAdapter?.count ?: 0
        // Selects the second page added above when repostsOnly is set, and the first otherwise.
        mViewPager.currentItem = if (repostsOnly) 1 else 0
        mTabLayout.tabGravity = TabLayout.GRAVITY_FILL
        // Tabs take their labels from getPageTitle, so this setup has to come after the adapter is
        // set.
        mTabLayout.setupWithViewPager(mViewPager)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }

    /**
     * Empties the map when one exists and does nothing while it is null.
     */
    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }


    /**
     * Holds pages and their titles in two parallel lists. addFragment appends to both, so one
     * position indexes a matching page and title.
     */
    inner class TabsAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragments = ArrayList<Fragment>()
        private val titles = ArrayList<String>()

        /**
         * Returns the prebuilt instance rather than creating a new one; a position outside the
         * list throws.
         */
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }
}
