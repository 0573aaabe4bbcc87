/*
 * Builds a two-tab search screen: a ViewPager holding a friends search tab and a groups search
 * tab, driven by a text field in the toolbar, with its own action bar and tab strip. onCreateView
 * reads the user id and starting tab from the arguments, falling back to APIManager's user id. It
 * builds the pager adapter once, then wires up the text field, the clear button and the tab
 * listener. Each text change trims the text and passes it to the selected tab's updateStatus,
 * while the search action and tab switches pass the text to that tab's showError.
 */
package app.settings

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.alsarex.kontakt.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.vk.sdk.api.model.VKApiOwner
import api.APIManager
import app.kontakt.extensions.applyAppBarColor
import search.fragments.FriendsSearchTabFragment
import search.fragments.GroupsSearchTabFragment

class SearchFriendsFragment : Fragment() {

    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarSearchView: TextView
    /**
     * Null until the first onCreateView. Because the instance is retained, it survives view
     * recreation, so the tabs are built only once.
     */
    private var pagerAdapter: SearchPagerAdapter? = null
    /**
     * Zero means no user was given, and onCreateView then falls back to APIManager.getUserId().
     */
    private var userId = 0
    /**
     * Index of the tab shown first. By the order of addFragment calls, 0 is friends and 1 is
     * groups.
     */
    private var tabPosition = 0

    /**
     * Trimmed text of the search field, updated on each text change. It is null before any typing
     * and is read as an empty string.
     */
    private var searchQuery: String? = null

    /**
     * Keeps fragments and titles in two parallel lists, so index i in one matches index i in the
     * other, and the order of addFragment calls sets the tab order.
     */
    inner class SearchPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragmentList = ArrayList<BaseLifecycleFragment<VKApiOwner>>()
        private val fragmentTitleList = ArrayList<String>()

        /**
         * Returns the stored instance instead of creating one, so callers reach the same fragment
         * the pager shows. A position outside the lists throws IndexOutOfBoundsException.
         */
        override fun getItem(position: Int): BaseLifecycleFragment<VKApiOwner> = fragmentList[position]

        override fun getCount(): Int = fragmentList.size

        override fun getPageTitle(position: Int): CharSequence = fragmentTitleList[position]

        fun addFragment(fragment: BaseLifecycleFragment<VKApiOwner>, title: String) {
            fragmentList.add(fragment)
            fragmentTitleList.add(title)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_friends_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun submitSearch() {
        // Runs for the search menu action and sends the query, or an empty string if nothing has
        // been typed, to the tab at the selected position.
        val query = searchQuery ?: ""
        pagerAdapter?.getItem(tabLayout.selectedTabPosition)?.let { item ->
            item.showError(query)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> activity?.finish()
            R.id.action_search -> submitSearch()
        }
        // Returns true for every item, including unmatched ones, so no selection is passed on.
        return true
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setHasOptionsMenu(true)
        // Retaining keeps pagerAdapter, userId and searchQuery across configuration changes, while
        // the views are inflated again.
        setRetainInstance(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_search_friends, container, false)
        appBarLayout = view.findViewById(R.id.appbar)

        tabLayout = view.findViewById(R.id.tabs)
        viewPager = view.findViewById(R.id.viewpager)
        toolbar = view.findViewById(R.id.toolbar)
        toolbarSearchView = view.findViewById(R.id.search_view)

        (activity as? AppCompatActivity)?.let {
            it.setSupportActionBar(toolbar)
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        getContext()?.let { context -> context.applyAppBarColor(appBarLayout, toolbar, tabLayout) }

        arguments?.let {
            // Each key is read only when present, so a missing key leaves the default of 0.
            if (it.containsKey("com.alsarex.kontakt.activity.SearchFriendsGroupsActivity.user")) {
                userId = it.getInt("com.alsarex.kontakt.activity.SearchFriendsGroupsActivity.user")
            }
            if (it.containsKey("com.alsarex.kontakt.activity.SearchFriendsGroupsActivity.tab")) {
                tabPosition = it.getInt("com.alsarex.kontakt.activity.SearchFriendsGroupsActivity.tab")
            }
        }

        // For example, arguments without the user key leave userId at 0, and the id from
        // APIManager is used instead.
        if (userId == 0) {
            userId = APIManager.getUserId()
        }

        // Existing child fragments already in childFragmentManager are reused rather than
        // duplicated, and a new tab is created only when none of that type is found.
        if (pagerAdapter == null) {
            pagerAdapter = SearchPagerAdapter(childFragmentManager)

            (childFragmentManager.fragments.filterIsInstance<FriendsSearchTabFragment>().firstOrNull() ?: FriendsSearchTabFragment()).let { fragment ->
                val args = Bundle()
                // The key is omitted only if APIManager also returned 0.
                if (userId != 0) {
                    args.putInt("com.alsarex.kontakt.activity.SearchFriendsGroupsActivity.user", userId)
                }
                fragment.setArguments(args)
                pagerAdapter?.addFragment(fragment, getString(R.string.search_friends))
            }

            (childFragmentManager.fragments.filterIsInstance<GroupsSearchTabFragment>().firstOrNull() ?: GroupsSearchTabFragment()).let { fragment ->
                val args = Bundle()
                if (userId != 0) {
                    args.putInt("com.alsarex.kontakt.activity.SearchFriendsGroupsActivity.user", userId)
                }
                fragment.setArguments(args)
                pagerAdapter?.addFragment(fragment, getString(R.string.search_groups))
            }
        }

        viewPager.adapter = pagerAdapter
        // With two tabs the limit is 2, so neither page is destroyed when switching tabs.
        viewPager.offscreenPageLimit = pagerAdapter?.count ?: 0
        tabLayout.setupWithViewPager(viewPager)

        val clearTextButton = view.findViewById(R.id.search_clear) as ImageView
        // Sets the initial visibility to match the current text, since the watcher only reacts to
        // later changes.
        clearTextButton.visibility = if (TextUtils.isEmpty(toolbarSearchView.text.toString())) View.GONE else View.VISIBLE

        toolbarSearchView.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // For example, typing "  ann " stores "ann".
                searchQuery = s.trim().toString()
                pagerAdapter?.getItem(tabLayout.selectedTabPosition)?.let { item ->
                    item.updateStatus(searchQuery ?: "", true)
                }
                // Checks the untrimmed text, so whitespace-only input still shows the clear
                // button.
                clearTextButton.visibility = if (TextUtils.isEmpty(s)) View.GONE else View.VISIBLE
            }
        })

        // Setting empty text triggers onTextChanged, which stores an empty query and hides the
        // button.
        clearTextButton.setOnClickListener { toolbarSearchView.text = "" }

        // Removes the listener added by setupWithViewPager so that only the one below runs. It
        // extends the pager listener, so super still moves the pager to the chosen tab.
        tabLayout.clearOnTabSelectedListeners()
        tabLayout.addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                super.onTabSelected(tab)
                pagerAdapter?.getItem(tab.position)?.let { item ->
                    item.showError(toolbarSearchView.text.toString().trim())
                }
                setSearchHintForTab(tab.position)
            }
        })

        viewPager.currentItem = tabPosition
        // The hint is set here directly because when tabPosition is 0 that tab is already
        // selected, and no selection callback runs to set it.
        setSearchHintForTab(tabPosition)
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL

        return view
    }

    /**
     * Maps a tab index to a hint: 0 gives the friends hint, 1 the groups hint, and any other value
     * the generic search hint.
     */
    private fun setSearchHintForTab(int: Int) {
        when (int) {
            0 -> toolbarSearchView.hint = getString(R.string.search_by_friends)
            1 -> toolbarSearchView.hint = getString(R.string.search_by_groups)
            else -> toolbarSearchView.hint = getString(R.string.search)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the app bar colors on every resume, in addition to when the view is created.
        getContext()?.let { context -> context.applyAppBarColor(appBarLayout, toolbar, tabLayout) }
    }
}
