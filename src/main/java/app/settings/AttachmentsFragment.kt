/*
 * Shows a chat's attachments as six swipeable tabs (photos, videos, audios, docs, links, posts)
 * under a toolbar that becomes the activity's support action bar. onCreateView reads the peer id
 * and the starting tab from the arguments, builds the pager adapter once, binds the TabLayout to
 * the ViewPager and then selects the starting page. The toolbar and tab strip are tinted with the
 * color from getToolbarColor when the view is created, and again on every onResume so the tint is
 * refreshed each time the fragment resumes.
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
import app.chat.attachments.ChatAudiosTabFragment
import app.chat.attachments.ChatDocsTabFragment
import app.chat.attachments.ChatLinksTabFragment
import app.chat.attachments.ChatPhotosTabFragment
import app.chat.attachments.ChatPostsTabFragment
import app.chat.attachments.ChatAttachmentsVideosTabFragment
import app.kontakt.extensions.getToolbarColor
import com.alsarex.kontakt.R
import com.google.android.material.tabs.TabLayout

class AttachmentsFragment : Fragment() {
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var toolbar: Toolbar
    /**
     * Stays 0 when the arguments carry no peer id, and that 0 is still passed on to every tab.
     */
    private var peerId: Long = 0

    /**
     * Built only on the first onCreateView and kept on the fragment, so a view recreated for the
     * same instance reuses this adapter and its child tabs instead of adding a second set of six.
     */
    private var pagerAdapter: AttachmentsPagerAdapter? = null

    override fun onResume() {
        super.onResume()
        context?.also { ctx ->
            val toolbarColor = ctx.getToolbarColor()
            toolbar.setBackgroundColor(toolbarColor)
            tabLayout.setBackgroundColor(toolbarColor)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_tabs, container, false)
        tabLayout = v.findViewById(R.id.tabs)
        viewPager = v.findViewById(R.id.viewpager)
        toolbar = v.findViewById(R.id.toolbar)
        // Index into the tab order added below, from 0 for photos to 5 for posts, so a page_type
        // of 3 opens the docs tab.
        var pagerPos = 0
        arguments?.also { args ->
            if (args.containsKey("ChatActivity.peer_id")) {
                peerId = args.getLong("ChatActivity.peer_id")
            }
            if (args.containsKey("page_type")) {
                pagerPos = args.getInt("page_type")
            }
        }
        (activity as? AppCompatActivity?)?.also { activity ->
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            activity.supportActionBar?.setDisplayShowHomeEnabled(true)
            activity.supportActionBar?.title = activity.getString(R.string.attachments)
        }
        context?.also { ctx ->
            val toolbarColor = ctx.getToolbarColor()
            toolbar.setBackgroundColor(toolbarColor)
            tabLayout.setBackgroundColor(toolbarColor)
        }
        if (pagerAdapter == null) {
            pagerAdapter = AttachmentsPagerAdapter(childFragmentManager)
            // One Bundle instance becomes the arguments of all six tabs, and each tab reads the
            // same peer id from it.
            val bundle = Bundle()
            bundle.putLong("ChatActivity.peer_id", peerId)
            val photosFragment = ChatPhotosTabFragment()
            photosFragment.arguments = bundle
            val videosFragment = ChatAttachmentsVideosTabFragment()
            videosFragment.arguments = bundle
            val audiosFragment = ChatAudiosTabFragment()
            audiosFragment.arguments = bundle
            val docsFragment = ChatDocsTabFragment()
            docsFragment.arguments = bundle
            val linksFragment = ChatLinksTabFragment()
            linksFragment.arguments = bundle
            val postsFragment = ChatPostsTabFragment()
            postsFragment.arguments = bundle
            pagerAdapter?.addFragment(photosFragment, getString(R.string.attachments_photos))
            pagerAdapter?.addFragment(videosFragment, getString(R.string.attachments_videos))
            pagerAdapter?.addFragment(audiosFragment, getString(R.string.attachments_audios))
            pagerAdapter?.addFragment(docsFragment, getString(R.string.attachments_docs))
            pagerAdapter?.addFragment(linksFragment, getString(R.string.attachments_links))
            pagerAdapter?.addFragment(postsFragment, getString(R.string.attachments_posts))
        }
        viewPager.adapter = pagerAdapter
        // Keeps one page on each side of the current one alive; on docs (3), for example, audios
        // (2) and links (4) stay created.
        viewPager.offscreenPageLimit = 1
        tabLayout.also { tabs ->
            tabs.setupWithViewPager(viewPager)
            // setupWithViewPager registers its own tab-selected listener. Clearing drops it along
            // with any other listener, and the TabPageChangeListener added next, which only defers
            // to its parent class, moves the pager on a tab tap in its place.
            tabs.clearOnTabSelectedListeners()
            tabs.addOnTabSelectedListener(TabPageChangeListener(viewPager))
        }
        // Runs after the adapter is set, because a ViewPager with no adapter has no pages to
        // select.
        viewPager.setCurrentItem(pagerPos)
        return v
    }

    class TabPageChangeListener(viewPager: ViewPager) : TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
        override fun onTabSelected(tab: TabLayout.Tab) {
            super.onTabSelected(tab)
        }
    }

    /**
     * Keeps the tab fragments and their titles in two parallel lists that addFragment keeps
     * index-aligned, so getCount, getItem and getPageTitle all read by the same position.
     */
    open inner class AttachmentsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragments = ArrayList<Fragment>()
        private val titles = ArrayList<String>()

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

        /**
         * Returns the stored instance; FragmentPagerAdapter asks for it only when the child
         * manager has no fragment already attached for that position.
         */
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }
    }

    companion object
}
