/*
 * Shows the voters of a poll as a tabbed pager with one voter-list tab per poll answer.
 * onCreateView inflates the layout, installs the toolbar as the action bar and reads the poll,
 * poll id and answer id from the arguments. On first creation it fills a VotersPagerAdapter with
 * one VotersTabFragment per answer, passing the same three keys with that answer's id. The pager
 * opens on the tab whose answer id matches the argument, and the TabLayout is linked to it.
 * Toolbar and tab colors are set when the view is created and again on every resume.
 */
package app.poll.voters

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
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Poll
import com.google.android.material.tabs.TabLayout

class VotersFragment : Fragment() {

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var toolbar: Toolbar

    private var pagerAdapter: VotersPagerAdapter? = null

    private var poll: Poll? = null
    private var pollId: Int = 0
    private var answerId: Int = 0

    /**
     * Repeats the color step from onCreateView on every resume, and does nothing while the
     * fragment has no context.
     */
    override fun onResume() {
        super.onResume()
        context?.let {
            val color = it.getToolbarColor()
            toolbar.setBackgroundColor(color)
            tabLayout.setBackgroundColor(color)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // onResume reads the lateinit toolbar and tabLayout, so both must be assigned here before
        // the first resume.
        val v = inflater.inflate(R.layout.fragment_docs, container, false)
        v.run {
            tabLayout = findViewById(R.id.tabs)
            viewPager = findViewById(R.id.viewpager)
            toolbar = findViewById(R.id.toolbar)
        }

        (activity as? AppCompatActivity)?.run {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setTitle(R.string.poll_voters)
        }

        context?.let {
            val color = it.getToolbarColor()
            toolbar.setBackgroundColor(color)
            tabLayout.setBackgroundColor(color)
        }

        // Each key is read only when present, so a missing key keeps the field's previous value
        // (null or 0).
        val arguments = getArguments()
        if (arguments != null) {
            if (arguments.containsKey("com.alsarex.kontakt.activity.VotersActivity.poll")) {
                poll = arguments.getParcelable("com.alsarex.kontakt.activity.VotersActivity.poll")
            }
            if (arguments.containsKey("com.alsarex.kontakt.activity.VotersActivity.poll_id")) {
                pollId = arguments.getInt("com.alsarex.kontakt.activity.VotersActivity.poll_id", 0)
            }
            if (arguments.containsKey("com.alsarex.kontakt.activity.VotersActivity.answer_id")) {
                answerId = arguments.getInt("com.alsarex.kontakt.activity.VotersActivity.answer_id", 0)
            }
        }

        val poll = poll
        var firstTab = 0
        // Tabs are built only once. When the view is recreated, the existing adapter is reused and
        // firstTab stays 0, so the pager opens on the first tab.
        if (pagerAdapter == null) {
            pagerAdapter = VotersPagerAdapter(childFragmentManager)

            // With a null poll or null answers the adapter stays empty and no tabs appear.
            // Example: answer ids [11, 12, 13] with answerId 12 give three tabs and firstTab 1.
            // With no match firstTab stays 0, and with duplicate ids the last match wins.
            poll?.answers?.let {
                for (i in 0 until it.size) {
                    val voters = VotersTabFragment()
                    val votersBundle = Bundle()
                    votersBundle.putParcelable("com.alsarex.kontakt.activity.VotersActivity.poll", poll)
                    votersBundle.putInt("com.alsarex.kontakt.activity.VotersActivity.poll_id", pollId)
                    votersBundle.putInt("com.alsarex.kontakt.activity.VotersActivity.answer_id", it[i].id)
                    voters.setArguments(votersBundle)
                    pagerAdapter?.addFragment(voters, it[i].text)
                    if (it[i].id == answerId) {
                        firstTab = i
                    }
                }
            }
        }
        viewPager.adapter = pagerAdapter
        // Keeps every tab's page alive instead of destroying pages that scroll out of range.
        viewPager.offscreenPageLimit = pagerAdapter?.count ?: 0
        viewPager.currentItem = firstTab

        tabLayout.setupWithViewPager(viewPager)
        // setupWithViewPager registers its own tab-selected listener. Clearing all listeners drops
        // it, and the TabPageListener added next restores tab-to-page switching.
        tabLayout.clearOnTabSelectedListeners()
        tabLayout.addOnTabSelectedListener(TabPageListener(viewPager))

        return v
    }

    /**
     * Passes each selection to the base listener, which moves the pager to the selected tab's
     * position.
     */
    class TabPageListener(pager: ViewPager) : TabLayout.ViewPagerOnTabSelectedListener(pager) {
        override fun onTabSelected(tab: TabLayout.Tab) {
            super.onTabSelected(tab)
        }
    }

    /**
     * Pages and titles sit in two parallel lists indexed by position. addFragment appends to both,
     * so getItem and getPageTitle stay aligned.
     */
    class VotersPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val fragmentList = ArrayList<Fragment>()
        private val titleList = ArrayList<String>()

        override fun getCount(): Int {
            return fragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // A position at or beyond count throws IndexOutOfBoundsException.
            return titleList[position]
        }

        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragmentList.add(fragment)
            titleList.add(title)
        }
    }
}
