/*
 * Shows a poll's voters as one swipeable tab per answer. onCreateView binds the toolbar, pager and
 * tab views, then reads the poll, poll id and selected answer id from the arguments. It builds a
 * pager adapter holding one AnswerVotersFragment per answer, and each child gets the same argument
 * keys with its own answer id. The tab whose answer id matches the selected one opens first. The
 * toolbar and tab strip take the theme color on creation and again on every resume.
 */
package com.alsarex.kontakt.fragment.voters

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
import com.alsarex.kontakt.model.Poll
import com.alsarex.kontakt.navigation.ThemeUtils
import com.google.android.material.tabs.TabLayout
import java.util.ArrayList
import java.util.HashMap

class VotersFragment : Fragment() {

    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar
    @BindView(R.id.viewPager)
    lateinit var mViewPager: ViewPager
    @BindView(R.id.tabLayout)
    lateinit var mTabLayout: TabLayout

    private var savedViews: HashMap<*, *>? = null

    private var poll: Poll? = null
    private var pagerAdapter: VotersPagerAdapter? = null

    /**
     * Both stay 0 when the arguments lack their keys. An answerId of 0 then selects a tab only if
     * some answer has id 0.
     */
    private var pollId = 0
    private var answerId = 0

    override fun onResume() {
        super.onResume()

        // Returns early when the fragment has no Context, because the color lookup needs one. The
        // color is read again on each resume, so a change made while paused is applied.
        val activity = this.context ?: return

        val color = ThemeUtils.getToolbarColor(activity)
        mToolbar.setBackgroundColor(color)
        mTabLayout.setBackgroundColor(color)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_docs, container, false)

        ButterKnife.bind(this, view)

        val activity = this.activity
        // setSupportActionBar exists only on AppCompatActivity, so the toolbar becomes the action
        // bar only under that kind of host.
        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(mToolbar)
            activity.supportActionBar?.d(true)
            activity.supportActionBar?.e(true)
            activity.supportActionBar?.a(R.string.poll_voters)
        }

        val themeActivity = this.context
        if (themeActivity != null) {
            val themeColor = ThemeUtils.getToolbarColor(themeActivity)
            mToolbar.setBackgroundColor(themeColor)
            mTabLayout.setBackgroundColor(themeColor)
        }

        // Initialize from args
        val args = this.arguments
        if (args != null) {
            // Each key is read only when present. Missing entries leave poll null and the ids at
            // 0, and with no poll no pages are built.
            if (args.containsKey("com.alsarex.kontakt.activity.VotersActivity.poll"))  {
                poll = args.getParcelable("com.alsarex.kontakt.activity.VotersActivity.poll")
            }
            if (args.containsKey("com.alsarex.kontakt.activity.VotersActivity.poll_id")) {
                pollId = args.getInt("com.alsarex.kontakt.activity.VotersActivity.poll_id", 0)
            }
            if (args.containsKey("com.alsarex.kontakt.activity.VotersActivity.answer_id")) {
                answerId = args.getInt("com.alsarex.kontakt.activity.VotersActivity.answer_id", 0)
            }
        }

        var currentItem = 0

        // The adapter is built once per fragment instance. When it already exists from an earlier
        // view, the loop is skipped and currentItem stays 0.
        if (pagerAdapter == null) {
            pagerAdapter = VotersPagerAdapter(childFragmentManager)
            var i = 0

            // Example: answers with ids 10, 20, 30 and answerId 20 give currentItem 1. With no
            // match it stays 0, and with duplicate ids the last match wins.
            poll?.answers?.let {
                for (answer in it) {
                    val answerVotersFragment = AnswerVotersFragment()
                    val arguments = Bundle()
                    // Each child receives the keys this fragment itself reads: the shared poll and
                    // poll id, but its own answer id.
                    arguments.putParcelable("com.alsarex.kontakt.activity.VotersActivity.poll", poll)
                    arguments.putInt("com.alsarex.kontakt.activity.VotersActivity.poll_id", pollId)
                    arguments.putInt("com.alsarex.kontakt.activity.VotersActivity.answer_id", answer.id)
                    answerVotersFragment.arguments = arguments
                    pagerAdapter?.addFragment(answerVotersFragment, answer.text)

                    if (answer.id == answerId) {
                        currentItem = i
                    }
                    i++
                }
            }
        }

        mViewPager.setAdapter(pagerAdapter)
        // A limit equal to the page count keeps every answer page alive while swiping, so none is
        // recreated.
        mViewPager.setOffscreenPageLimit(pagerAdapter?.count ?: 0)
        mViewPager.setCurrentItem(currentItem)

        // setupWithViewPager creates the tabs from getPageTitle, so it must run after the adapter
        // has been set.
        mTabLayout.setupWithViewPager(mViewPager)
        mTabLayout.a()

        mTabLayout.a(object : TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
            override fun b(tab: TabLayout.Tab) {
                super.b(tab)
            }
        })

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearCache()
    }

    fun clearCache() {
        savedViews?.clear()
    }

    /**
     * Keeps pages and titles in two parallel lists. addFragment is the only writer and appends to
     * both, so the same position always indexes a page and its title.
     */
    inner class VotersPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val fragments = ArrayList<Fragment>()
        private val titles = ArrayList<String>()

        override fun getCount(): Int {
            return fragments.size
        }

        /**
         * FragmentPagerAdapter calls this only when the child FragmentManager does not already
         * hold a fragment for the position.
         */
        override fun getItem(position: Int): Fragment {
            return fragments[position]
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
