/*
 * Hosts a search screen with a search field, a toolbar and two tabs, dialogs and messages, in a
 * ViewPager. Each text change trims the input into query and passes it to the selected tab's
 * updateStatus. Selecting a tab or the search menu action instead calls showError on that tab with
 * the current text. If the trimmed text equals a non-empty pin stored in scoped preferences and no
 * message share is in progress, the keyboard is hidden and searchListener is told the search was
 * cleared, with nothing passed to a tab. The instance is retained, so the pager adapter is reused
 * until the child fragment manager changes.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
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
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.data.MessageShareManager
import app.kontakt.extensions.getToolbarColor
import app.search2.SearchDialogsTabFragment
import app.search2.SearchMessagesTabFragment
import app.util.PrefsHelper
import com.alsarex.kontakt.R
import com.google.android.material.tabs.TabLayout
import app.settings.BaseFragment
import app.settings.BaseLifecycleFragment

class SearchMessagesFragment : BaseFragment() {

    /**
     * Read on first use, which is the first text change; context!! throws if the fragment is
     * detached by then. A missing value becomes empty, which turns the pin match off.
     */
    private val hideChatPinLazy: Lazy<String> = lazy {
        PrefsHelper.getScopedString(context!!, "hide_chat_pin", "") ?: ""
    }

    private val hideChatPin: String
        get() = hideChatPinLazy.value


    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var toolbar: Toolbar

    private var pagerAdapter: SearchPagerAdapter? = null
    private var query: String? = null

    /**
     * Taken from arguments when the adapter is built and applied to the pager at the end of every
     * onCreateView.
     */
    private var initialTab: Int = 0

    override fun onResume() {
        super.onResume()
        this.context?.let {
            this.toolbar.setBackgroundColor(it.getToolbarColor())
        }
    }

    override fun isSearchable(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // With a retained instance, pagerAdapter, query and initialTab outlive a configuration
        // change, while the lateinit views are reassigned in each onCreateView.
        setRetainInstance(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_friends_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_search_messages, container, false)
        this.tabLayout = view.findViewById(R.id.tabs)
        this.viewPager = view.findViewById(R.id.viewpager)
        this.toolbar = view.findViewById(R.id.toolbar)

        if (this.activity is AppCompatActivity) {
            val appCompatActivity = this.activity as AppCompatActivity
            appCompatActivity.setSupportActionBar(this.toolbar)
            appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            appCompatActivity.supportActionBar?.setDisplayShowHomeEnabled(true)

            this.toolbar.setNavigationOnClickListener {
                appCompatActivity.onBackPressed()
            }
        }

        this.context?.let {
            val color = it.getToolbarColor()
            this.toolbar.setBackgroundColor(color)
            this.tabLayout.setBackgroundColor(color)
        }

        // The adapter and its tabs are created once per child fragment manager. A rebuilt view
        // reuses them, and initialTab is read only on such a first pass. A retained instance gets
        // a new child manager after detach, so the adapter is built again on that one.
        if (this.pagerAdapter == null || this.pagerAdapter?.manager !== childFragmentManager) {
            this.pagerAdapter = SearchPagerAdapter(childFragmentManager)

            val bundle = arguments
            if (bundle != null)
                this.initialTab = bundle.getInt("com.alsarex.kontakt.fragment.SearchMessagesFragment.tab")

            // Tab fragments the child manager already holds, for example after state restore, are
            // reused so the adapter points at the instances that manager shows.
            val mSearchDialogsTabFragment = childFragmentManager.fragments.filterIsInstance<SearchDialogsTabFragment>().firstOrNull() ?: SearchDialogsTabFragment()
            val mSearchMessagesTabFragment = childFragmentManager.fragments.filterIsInstance<SearchMessagesTabFragment>().firstOrNull() ?: SearchMessagesTabFragment()

            this.pagerAdapter?.addFragment(mSearchDialogsTabFragment, this.getString(R.string.search_dialogs))
            this.pagerAdapter?.addFragment(mSearchMessagesTabFragment, this.getString(R.string.search_messages))
        }

        this.viewPager.run {
            this.adapter = pagerAdapter
            // Keeping every page offscreen-alive means getItem for any tab refers to a fragment
            // with a live view.
            this.offscreenPageLimit = this@SearchMessagesFragment.pagerAdapter?.count ?: 0
        }

        this.tabLayout.setupWithViewPager(this.viewPager)

        val searchView: EditText = view.findViewById(R.id.search_view)
        val clearView: ImageView = view.findViewById(R.id.search_clear)
        // Initial visibility matches the field's current text; later changes are handled in
        // onTextChanged.
        clearView.visibility = if (searchView.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        searchView.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Leading and trailing spaces are dropped, e.g. "  abc " becomes "abc", for both
                // the pin match and the tab update.
                query = s.trim().toString()
                val hasPin = hideChatPin.isNotEmpty()
                val isSendingMessage = MessageShareManager.isSending
                // On a pin match, the clear icon's visibility is left as it was.
                if (!isSendingMessage && hasPin && hideChatPin == query) {
                    clearFocusAndHideKeyboard(searchView)
                    searchListener?.onSearchCleared()
                } else {
                    pagerAdapter
                            ?.getItem(tabLayout.selectedTabPosition)
                            ?.updateStatus(query ?: "", true)
                    clearView.visibility = if (TextUtils.isEmpty(s)) View.GONE else View.VISIBLE
                }

            }
        })
        clearView.setOnClickListener {
            searchView.setText("")
        }
        // This also removes the listener setupWithViewPager added, so the replacement must call
        // super to keep switching pages.
        this.tabLayout.clearOnTabSelectedListeners()

        this.tabLayout.addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(this.viewPager) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                super.onTabSelected(tab)
                pagerAdapter
                        ?.getItem(tab.position)
                        ?.showError(searchView.text.toString().trim())
            }
        })

        // Set after tabs are wired so the tab strip follows the initial page.
        this.viewPager.currentItem = this.initialTab
        this.tabLayout.setTabGravity(TabLayout.GRAVITY_FILL)

        return view
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Home finishes the whole activity, whereas the toolbar's navigation click calls
        // onBackPressed; every item is reported as handled.
        if (id == android.R.id.home)
            activity?.finish()
        else if (id == R.id.action_search)
            submitSearch()
        return true
    }

    private fun clearFocusAndHideKeyboard(editText: EditText) {
        // If no input method service is returned, focus is still cleared and only the keyboard
        // hide is skipped.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        editText.clearFocus()
        imm?.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    private fun submitSearch() {
        pagerAdapter
                ?.getItem(tabLayout.selectedTabPosition)
                ?.showError(query ?: "")
    }

    /**
     * manager is exposed so onCreateView can tell whether this adapter belongs to the current
     * child fragment manager.
     */
    open inner class SearchPagerAdapter(val manager: FragmentManager) : FragmentPagerAdapter(manager) {

        /**
         * fragments and titles are parallel lists filled together by addFragment, so an index
         * means the same tab in both; positions past count throw.
         */
        private val fragments: MutableList<BaseLifecycleFragment<Any?>> = ArrayList()
        private val titles: MutableList<String> = ArrayList()

        fun addFragment(fragment: BaseLifecycleFragment<Any?>, title: String) {
            this.fragments.add(fragment)
            this.titles.add(title)
        }

        override fun getItem(position: Int): BaseLifecycleFragment<Any?> {
            return this.fragments[position]
        }

        override fun getCount(): Int = this.fragments.size

        override fun getPageTitle(position: Int): CharSequence {
            return this.titles[position]
        }
    }

    /**
     * Set by outside code; while null, a pin match only clears focus and hides the keyboard.
     */
    var searchListener: SearchClearListener? = null

    interface SearchClearListener {
        fun onSearchCleared()
    }

    companion object {

    }
}
