/*
 * Shows a chat's attachments as six swipeable tabs: photos, videos, audios, docs, posts and links.
 * onCreateView binds the views, reads the peer id from the arguments, installs the toolbar as the
 * action bar, tints the toolbar and tabs with the theme color, and connects one
 * AttachmentsPagerAdapter to the ViewPager and TabLayout. The adapter and its child fragments are
 * built only on the first view creation and reused afterwards. onResume applies the theme color
 * again.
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
import com.alsarex.kontakt.fragment.attachments.AudiosFragment
import com.alsarex.kontakt.fragment.attachments.DocsFragment
import com.alsarex.kontakt.fragment.attachments.LinksFragment
import com.alsarex.kontakt.fragment.attachments.PhotosFragment
import com.alsarex.kontakt.fragment.attachments.PostsFragment
import com.alsarex.kontakt.fragment.attachments.VideosFragment
import com.alsarex.kontakt.navigation.ThemeUtils
import com.google.android.material.tabs.TabLayout

class ChatAttachmentsFragment : Fragment() {

    /**
     * Bound by ButterKnife in onCreateView; reading it before that throws, as with any unset
     * lateinit property.
     */
    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar

    @BindView(R.id.tab_layout)
    lateinit var mTabLayout: TabLayout

    @BindView(R.id.viewpager)
    lateinit var mViewPager: ViewPager

    /**
     * Stays 0 when the arguments carry no peer id, and each tab receives this value.
     */
    private var peerId: Long = 0

    /**
     * Kept after the view is destroyed, so a recreated view reuses the same adapter and child
     * fragments.
     */
    private var pagerAdapter: AttachmentsPagerAdapter? = null

    /**
     * Reads the theme color again on every resume, not only when the view is created.
     */
    override fun onResume() {
        super.onResume()
        context?.let {
            val color = ThemeUtils.getThemeColor(it)
            mToolbar.setBackgroundColor(color)
            mTabLayout.setBackgroundColor(color)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_tabs, container, false)
        ButterKnife.bind(this, rootView)
        arguments?.let {
            // The key is checked first, so a missing key leaves peerId unchanged instead of
            // overwriting it.
            if (it.containsKey("ChatActivity.peer_id")) {
                peerId = it.getLong("ChatActivity.peer_id")
            }
        }
        (activity as? AppCompatActivity)?.let {
            it.setSupportActionBar(mToolbar)
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.supportActionBar?.setDisplayShowHomeEnabled(true)
            it.supportActionBar?.title = it.getString(R.string.attachments)
        }
        context?.let {
            val color = ThemeUtils.getThemeColor(it)
            mToolbar.setBackgroundColor(color)
            mTabLayout.setBackgroundColor(color)
        }

        // On later view creations this block is skipped, so the tabs keep the peer id read the
        // first time.
        if (pagerAdapter == null) {
            pagerAdapter = AttachmentsPagerAdapter(childFragmentManager)
            // The same Bundle object is assigned to all six child fragments.
            val args = Bundle()
            args.putLong("ChatActivity.peer_id", peerId)

            val photosFragment = PhotosFragment()
            photosFragment.arguments = args
            val videosFragment = VideosFragment()
            videosFragment.arguments = args
            val audiosFragment = AudiosFragment()
            audiosFragment.arguments = args
            val docsFragment = DocsFragment()
            docsFragment.arguments = args
            val postsFragment = PostsFragment()
            postsFragment.arguments = args
            val linksFragment = LinksFragment()
            linksFragment.arguments = args

            // The order of these calls sets the tab order, from photos at position 0 to links at
            // position 5.
            pagerAdapter?.addFragment(photosFragment, getString(R.string.attachments_photos))
            pagerAdapter?.addFragment(videosFragment, getString(R.string.attachments_videos))
            pagerAdapter?.addFragment(audiosFragment, getString(R.string.attachments_audios))
            pagerAdapter?.addFragment(docsFragment, getString(R.string.attachments_docs))
            pagerAdapter?.addFragment(postsFragment, getString(R.string.attachments_posts))
            pagerAdapter?.addFragment(linksFragment, getString(R.string.attachments_links))
        }

        mViewPager.adapter = pagerAdapter
        // Keeps one page on each side of the visible page alive.
        mViewPager.offscreenPageLimit = 1

        mTabLayout.setupWithViewPager(mViewPager)
        // Removes the listener that setupWithViewPager added, along with any others, so that only
        // the listener added below remains.
        mTabLayout.clearOnTabSelectedListeners()

        // Selecting a tab moves the pager to that page; onTabUnselected only defers to the base
        // behavior.
        mTabLayout.addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
            override fun onTabUnselected(tab: TabLayout.Tab) {
                super.onTabUnselected(tab)
            }
        })

        return rootView
    }

    /**
     * Keeps two parallel lists that addFragment keeps the same length, so a position indexes both
     * a fragment and its title. Any position outside 0 to count minus 1 throws.
     */
    open class AttachmentsPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val fragments = ArrayList<Fragment>()
        private val titles = ArrayList<String>()

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        /**
         * Every call here happens before the adapter is assigned to the pager.
         */
        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }
    }
}
