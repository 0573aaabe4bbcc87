/*
 * A screen with a toolbar search field and two tabs, one for friends and one for groups, shown
 * through a pager. Each change to the typed text is trimmed, stored in searchQuery and passed to
 * the results fragment of the selected tab, and switching tabs runs the search again on the new
 * page and changes the hint. The fragment is retained, so the adapter and its two child fragments
 * are built only while adapter is null. A user id from the arguments, or the current account's id
 * when absent or zero, is handed to both child fragments.
 */
package com.alsarex.kontakt.fragment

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
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.search.FriendsSearchFragment
import com.alsarex.kontakt.fragment.search.GroupsSearchFragment
import com.alsarex.kontakt.model.account.AccountManager
import com.alsarex.kontakt.navigation.ThemeUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.vk.sdk.api.model.VKApiOwner

class SearchFriendsGroupsFragment : Fragment() {
    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar
    @BindView(R.id.tabs)
    lateinit var mTabLayout: TabLayout
    @BindView(R.id.viewpager)
    lateinit var mViewPager: ViewPager
    /**
     * Stays set across view recreation because the instance is retained; null means the tabs have
     * not been built yet.
     */
    private var adapter: TabsAdapter? = null
    private var appBarLayout: AppBarLayout? = null
    /**
     * Zero means no user was supplied; onCreateView then replaces it with the current account's
     * id.
     */
    private var userId: Int = 0
    /**
     * Starting page index; 0 is friends and 1 is groups, following the order of addFragment calls.
     */
    private var tabIndex: Int = 0
    @BindView(R.id.toolbar_search_view)
    lateinit var mToolbarSearchView: TextView
    /**
     * Null until the first text change; performSearch substitutes an empty string.
     */
    private var searchQuery: String? = null

    /**
     * Triggered by the menu search action; it uses the one-argument search, while typing uses the
     * two-argument call with true.
     */
    private fun performSearch() {
        adapter?.getItem(mTabLayout.selectedTabPosition)?.search(searchQuery ?: "")
    }

    /**
     * Any position other than 0 or 1 falls back to the generic search hint.
     */
    private fun updateSearchHint(position: Int) {
        when (position) {
            0 -> mToolbarSearchView.hint = getString(R.string.search_by_friends)
            1 -> mToolbarSearchView.hint = getString(R.string.search_by_groups)
            else -> mToolbarSearchView.hint = getString(R.string.search)
        }
    }

    override fun onStart() {
        super.onStart()
        // The theme is applied again on each start; the return skips it when there is no context.
        ThemeUtils.applyTheme(context ?: return, appBarLayout, mToolbar, mTabLayout)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Keeps adapter, userId and tabIndex across configuration changes, which is why
        // onCreateView checks adapter for null.
        setRetainInstance(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> activity?.finish()
            R.id.action_search -> performSearch()
        }
        // Returns true for every item, including ones not matched above.
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_search_friends, container, false)

        // Must run before any bound field is read, or the lateinit properties would throw.
        ButterKnife.bind(this, rootView)
        appBarLayout = rootView.findViewById(R.id.appbar)

        (activity as? AppCompatActivity)?.let {
            it.setSupportActionBar(mToolbar)
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        context?.let { ThemeUtils.applyTheme(it, appBarLayout, mToolbar, mTabLayout) }

        arguments?.let {
            if (it.containsKey("com.alsarex.kontakt.activity.SearchFriendsGroupsActivity.user")) userId = it.getInt("com.alsarex.kontakt.activity.SearchFriendsGroupsActivity.user")
            if (it.containsKey("com.alsarex.kontakt.activity.SearchFriendsGroupsActivity.tab")) tabIndex = it.getInt("com.alsarex.kontakt.activity.SearchFriendsGroupsActivity.tab")
        }
        // For example, a missing argument or a stored 0 both lead to currentUserId().
        if (userId == 0) userId = AccountManager.currentUserId()

        if (adapter == null) {
            adapter = TabsAdapter(childFragmentManager)
            // Reuses a child fragment of this type already held by the child fragment manager, so
            // no duplicate is added; a new one is created, with the user argument, only if none is
            // found.
            val f1 = childFragmentManager.fragments.filterIsInstance<FriendsSearchFragment>().firstOrNull() ?: FriendsSearchFragment().apply {
                arguments = Bundle().apply {
                    if (userId != 0) putInt("com.alsarex.kontakt.activity.SearchFriendsGroupsActivity.user", userId)
                }
            }
            val f2 = childFragmentManager.fragments.filterIsInstance<GroupsSearchFragment>().firstOrNull() ?: GroupsSearchFragment().apply {
                arguments = Bundle().apply {
                    if (userId != 0) putInt("com.alsarex.kontakt.activity.SearchFriendsGroupsActivity.user", userId)
                }
            }
            adapter?.addFragment(f1, getString(R.string.search_friends))
            adapter?.addFragment(f2, getString(R.string.search_groups))
        }
        mViewPager.adapter = adapter
        // With two pages the limit is 2, so both pages are kept alive while switching tabs.
        mViewPager.offscreenPageLimit = adapter?.count ?: 0

        // Give the TabLayout the ViewPager
        mTabLayout.setupWithViewPager(mViewPager)

        val searchClear = rootView.findViewById<View>(R.id.search_clear) as ImageView
        // The clear button is shown only when the field already holds text.
        searchClear.visibility = if (!TextUtils.isEmpty(mToolbarSearchView.text.toString())) View.VISIBLE else View.GONE
        mToolbarSearchView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // For example, "  bob " is stored as "bob"; visibility checks the untrimmed text,
                // so whitespace alone still shows the button.
                searchQuery = s.trim().toString()
                adapter?.getItem(mTabLayout.selectedTabPosition)?.search(searchQuery ?: "", true)
                searchClear.visibility = if (!TextUtils.isEmpty(s)) View.VISIBLE else View.GONE
            }

            override fun afterTextChanged(s: Editable) {}
        })
        searchClear.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Emptying the field goes through onTextChanged, which resets the query and hides
                // the button.
                mToolbarSearchView.text = ""
            }
        })

        // Removing earlier listeners stops them piling up each time the view is recreated; calling
        // super keeps the pager following the selected tab.
        mTabLayout.clearOnTabSelectedListeners()
        mTabLayout.addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                super.onTabSelected(tab)
                // Reads the field directly and trims it, the same way onTextChanged derives
                // searchQuery.
                adapter?.getItem(tab.position)?.search(mToolbarSearchView.text.toString().trim())
                updateSearchHint(tab.position)
            }
        })
        mViewPager.currentItem = tabIndex
        // Sets the hint directly so it matches the starting tab even if no selection event fires.
        updateSearchHint(tabIndex)

        mTabLayout.tabGravity = TabLayout.GRAVITY_FILL
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_friends_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Fragments and titles are parallel lists indexed by position; getItem returns the stored
     * instance, so search calls reach the page actually shown.
     */
    inner class TabsAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        private val fragments = ArrayList<SearchResultsFragment<VKApiOwner>>()
        private val titles = ArrayList<String>()

        override fun getCount(): Int = fragments.size

        /**
         * The order of calls fixes each page's tab position.
         */
        fun addFragment(fragment: SearchResultsFragment<VKApiOwner>, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }

        override fun getItem(position: Int): SearchResultsFragment<VKApiOwner> = fragments[position]

        override fun getPageTitle(position: Int): CharSequence = titles[position]
    }
}
