/*
 * Runs a seven-tab search screen: a toolbar text field, a tab strip bound to a pager of search
 * fragments, and an options menu whose filter and profile items follow the selected tab. Text
 * edits, tab selections and the search menu action all store the trimmed text in searchQuery and
 * hand it to the child fragment that matches the selected tab. Filter dialogs get the selected
 * tab's parameters and report back through the SearchParamsListener callbacks. Those callbacks
 * update the tab's parameters and the filter badge and, on apply, rerun the search. Menu updates
 * use the menu stored in onCreateOptionsMenu and are skipped until it exists.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
import android.graphics.drawable.LayerDrawable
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
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import butterknife.BindView
import butterknife.ButterKnife

import com.alsarex.kontakt.R
import com.alsarex.kontakt.dialogs.CommunityFilterDialog
import dialogs.DialogHelper
import com.alsarex.kontakt.dialogs.PeopleFilterDialog
import com.alsarex.kontakt.dialogs.VideoFilterDialog
import com.alsarex.kontakt.fragment.search.BestSearchFragment
import com.alsarex.kontakt.fragment.search.CommunitiesSearchFragment
import com.alsarex.kontakt.fragment.search.DocsSearchFragment
import com.alsarex.kontakt.fragment.search.NewsSearchFragment
import com.alsarex.kontakt.fragment.search.PeopleSearchFragment
import com.alsarex.kontakt.fragment.search.PhotosSearchFragment
import com.alsarex.kontakt.fragment.search.VideosSearchFragment
import com.alsarex.kontakt.listeners.SearchParamsListener
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.widget.BadgeDrawable
import com.google.android.material.tabs.TabLayout

import java.util.ArrayList
import java.util.HashMap

/**
 * Tab indices 0 to 6 come from the positions passed to addTab, and filterEnabled, profileEnabled,
 * showFilterDialog and both query helpers hard-code that same order.
 */
class SearchFragment : Fragment(), SearchParamsListener {
    @BindView(R.id.search_clear)
    lateinit var mSearchClearButton: ImageView

    @BindView(R.id.search_view)
    lateinit var mToolbarSearchView: EditText

    @BindView(R.id.tabs)
    lateinit var mTabLayout: TabLayout

    @BindView(R.id.viewpager)
    lateinit var mViewPager: androidx.viewpager.widget.ViewPager

    @BindView(R.id.toolbar)
    lateinit var mToolbar: androidx.appcompat.widget.Toolbar

    @BindView(R.id.appbar)
    lateinit var mAppBarLayout: com.google.android.material.appbar.AppBarLayout

    /**
     * Built only on the first view creation and kept in the fragment, so a recreated view gets the
     * same fragment instances and their parameters.
     */
    private var pagerAdapter: SearchPagerAdapter? = null

    /**
     * Null until the first text edit or tab selection; readers fall back to an empty string.
     */
    private var searchQuery: String? = null

    // Per tab: whether the filter menu item is shown
    private var filterEnabled: BooleanArray = booleanArrayOf(false, true, true, false, false, true, false)

    // Per tab: whether the go-to-profile menu item is shown
    private var profileEnabled: BooleanArray = booleanArrayOf(true, true, true, false, false, false, false)

    /**
     * Null until onCreateOptionsMenu runs; the tab and filter callbacks use safe calls, so their
     * menu and badge updates do nothing before then.
     */
    private var menu: Menu? = null

    /**
     * The theme is applied here as well as in onViewCreated, so it is redone on every resume.
     */
    override fun onResume() {
        super.onResume()

        val context = context
        if (context != null) {
            ThemeUtils.applyTheme(context, mAppBarLayout, mToolbar, mTabLayout)
        }
    }

    override fun c(savedInstanceState: Bundle?) {
        super.c(savedInstanceState)
        h(true)
        k(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_search, container, false)

        // Must run before onViewCreated, which reads every lateinit view; touching one before
        // binding throws UninitializedPropertyAccessException.
        ButterKnife.bind(this, view)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = activity
        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(mToolbar)
            activity.supportActionBar?.d(true)
            activity.supportActionBar?.e(true)
        }

        val context = context
        if (context != null) {
            ThemeUtils.applyTheme(context, mAppBarLayout, mToolbar, mTabLayout)
        }

        if (pagerAdapter == null) {
            pagerAdapter = SearchPagerAdapter(childFragmentManager)
            // Positions are given explicitly and addTab keeps tabs sorted by them; here they
            // arrive in order, so each is appended.
            pagerAdapter?.addTab(BestSearchFragment(), 0, getString(R.string.search_best))
            pagerAdapter?.addTab(PeopleSearchFragment(), 1, getString(R.string.search_people))
            pagerAdapter?.addTab(CommunitiesSearchFragment(), 2, getString(R.string.search_communities))
            pagerAdapter?.addTab(NewsSearchFragment(), 3, getString(R.string.search_news))
            pagerAdapter?.addTab(PhotosSearchFragment(), 4, getString(R.string.search_photos))
            pagerAdapter?.addTab(VideosSearchFragment(), 5, getString(R.string.search_videos))
            pagerAdapter?.addTab(DocsSearchFragment(), 6, getString(R.string.docs))
        }
        mViewPager.setAdapter(pagerAdapter)
        mViewPager.getAdapter()?.b()

        // The limit equals the tab count (7), so no page is dropped once created and the helpers
        // can find each tab's fragment among childFragmentManager.fragments; it falls back to 0 if
        // there is no adapter.
        mViewPager.setOffscreenPageLimit(pagerAdapter?.a() ?: 0)

        mTabLayout.setupWithViewPager(mViewPager)

        // Matches the clear button to any text already in the field, such as restored text, before
        // the watcher is attached.
        if (TextUtils.isEmpty(mToolbarSearchView.text.toString())) {
            mSearchClearButton.visibility = View.GONE
        } else {
            mSearchClearButton.visibility = View.VISIBLE
        }
        mToolbarSearchView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Each edit searches the selected tab with clear set to true. The button follows
                // the untrimmed text, so "  " shows it even though the query sent is "".
                searchQuery = charSequence.trim().toString()
                applyQueryToCurrentTab(true)

                if (!TextUtils.isEmpty(charSequence)) {
                    mSearchClearButton.visibility = View.VISIBLE
                } else {
                    mSearchClearButton.visibility = View.GONE
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
        // Setting empty text fires onTextChanged, which empties the query, searches with clear
        // true and hides the button.
        mSearchClearButton.setOnClickListener { mToolbarSearchView.setText("") }
        mTabLayout.a()
        mTabLayout.a(object : TabLayout.j_2(mViewPager) {
            override fun b(tab: TabLayout.g) {
                super.b(tab)
                // On tab selection the query is reread from the field and sent with clear false,
                // and both menu items are set from the flag arrays for the new tab.
                searchQuery = mToolbarSearchView.text.toString().trim()
                sendQueryToTab(tab.c())
                menu?.findItem(R.id.action_go_to_profile)?.isVisible = profileEnabled[tab.c()]

                val filterItem = menu?.findItem(R.id.action_filter)
                val drawable = filterItem?.icon as? LayerDrawable
                filterItem?.isVisible = filterEnabled[tab.c()]


                // The badge is only refreshed when the filter item is visible and its icon is a
                // LayerDrawable; it shows the selected tab fragment's filtersCount.
                if (filterItem != null && filterItem.isVisible && drawable != null) {
                    val context = context
                    if (context != null)
                        BadgeDrawable.setBadgeCount(context, drawable, (pagerAdapter?.c(mTabLayout.selectedTabPosition)?.filtersCount()).toString())
                }
            }
        })

        val intentBundle = arguments
        // An optional "SearchFragment.TAB" argument chooses the starting tab; without the key the
        // pager keeps its default page.
        if (intentBundle != null && intentBundle.containsKey("SearchFragment.TAB")) {
            val tabIndex = intentBundle.getInt("SearchFragment.TAB", 0)

            mTabLayout.b(tabIndex)?.g()
        }
    }

    /**
     * Every branch returns true, so even unknown items count as handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                activity?.finish()
                return true
            }
            R.id.action_filter -> {
                showFilterDialog()
                return true
            }
            R.id.action_go_to_profile -> {

                val context = context
                if (context != null) {
                    // The typed screen name is appended unchanged to a profile URL and opened;
                    // both buttons dismiss the dialog.
                    DialogHelper.showInputDialog(context, "", getString(R.string.screen_name), getString(R.string.go_to_profile), getString(R.string.go_to), getString(R.string.cancel), object : DialogHelper.ConfirmDialogListener {
                        override fun onConfirm(dialog: DialogInterface, text: String) {
                            activity?.let { ThemeUtils.openUrl(it, "https://vk.com/$text") }

                            dialog.dismiss()
                        }

                        override fun onCancel(dialog: DialogInterface) {
                            dialog.dismiss()
                        }
                    })
                }
                return true
            }
            R.id.action_search -> {
                // Reruns the selected tab's search with clear false, keeping its current results
                // state.
                applyQueryToCurrentTab(false)

                return true
            }
            else -> return true
        }
    }

    /**
     * Applies the same updates as onFilterChanged, then searches the selected tab with the field's
     * trimmed text and clear false. The position argument is only range-checked; the target is
     * always the selected tab.
     */
    override fun onFilterApplied(position: Int, parameters: HashMap<String, String>) {
        onFilterChanged(position, parameters)
        pagerAdapter?.c(mTabLayout.selectedTabPosition)?.search(mToolbarSearchView.text?.toString()?.trim()?: "", false)
    }

    override fun onFilterChanged(position: Int, parameters: HashMap<String, String>) {
        val filterItem = menu?.findItem(R.id.action_filter)
        val drawable = filterItem?.icon as? LayerDrawable
        // True only for 0 to 6; for example, -1 or 7 skips the visibility, parameter and badge
        // updates.
        val positionEnding = if (filterEnabled.lastIndex >= position && position >= 0) true else false

        if (positionEnding && filterItem != null) {
            // Visibility is taken from the pager's current page, not from position.
            filterItem.isVisible = filterEnabled[mViewPager.currentItem]
        }

        if (positionEnding) {
            pagerAdapter?.c(mTabLayout.selectedTabPosition)?.updateParameters(parameters)
        }

        if (positionEnding && drawable != null) {
            val context = context
            if (context != null)
                BadgeDrawable.setBadgeCount(context, drawable, pagerAdapter?.c(mTabLayout.selectedTabPosition)?.filtersCount().toString() ?: "")

        }
    }

    /**
     * Only tabs 1, 2 and 5 open a dialog, matching the true entries in filterEnabled; any other
     * tab does nothing. Each dialog gets the selected tab's parameters, or an empty map when there
     * is no adapter, and is created on childFragmentManager.
     */
    private fun showFilterDialog() {
        // Nothing is shown while the fragment is not attached to an activity.
        activity ?: return

        when (mTabLayout.selectedTabPosition) {
            1 -> {
                val args = Bundle()

                val parameters = pagerAdapter?.c(mTabLayout.selectedTabPosition)?.parameters ?: HashMap<String, String>()

                args.putSerializable("parameters", parameters)

                PeopleFilterDialog.create(childFragmentManager, args).e1()
            }
            2 -> {
                val args = Bundle()

                val parameters = pagerAdapter?.c(mTabLayout.selectedTabPosition)?.parameters ?: HashMap<String, String>()

                args.putSerializable("parameters", parameters)

                CommunityFilterDialog.create(childFragmentManager, args).e1()
            }
            5 -> {
                val args = Bundle()

                val parameters = pagerAdapter?.c(mTabLayout.selectedTabPosition)?.parameters ?: HashMap<String, String>()

                args.putSerializable("parameters", parameters)

                VideoFilterDialog.create(childFragmentManager, args).e1()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.global_search_menu, menu)

        super.onCreateOptionsMenu(menu, inflater)
        // Stored so that later tab and filter callbacks can change these items; the initial
        // visibility and badge then follow the current page.
        this.menu = menu

        // The range checks keep a page index outside 0 to 6 from indexing the flag arrays; such a
        // page leaves the menu's default visibility.
        if (filterEnabled.lastIndex >= mViewPager.currentItem && mViewPager.currentItem >= 0) {
            val searchFilterItem = this.menu?.findItem(R.id.action_filter)

            if (searchFilterItem != null) {
                searchFilterItem.isVisible = filterEnabled[mViewPager.currentItem]

                if (filterEnabled[mViewPager.currentItem]) {
                    val drawable = searchFilterItem?.icon as? LayerDrawable
                    if (drawable != null) {
                        val context = context
                        if (context != null)
                            BadgeDrawable.setBadgeCount(context, drawable, pagerAdapter?.c(mTabLayout.selectedTabPosition)?.filtersCount().toString() ?: "")
                    }
                }
            }
        }

        if (profileEnabled.lastIndex >= mViewPager.currentItem && mViewPager.currentItem >= 0) {
            val searchGoProfileItem = this.menu?.findItem(R.id.action_go_to_profile)

            if (searchGoProfileItem != null) {
                searchGoProfileItem.isVisible = profileEnabled[mViewPager.currentItem]
            }
        }
    }

    /**
     * Scans the attached child fragments for the one whose type matches tabPosition, searches it
     * with clear false and stops at the first match. If that tab's fragment is not attached,
     * nothing happens.
     */
    private fun sendQueryToTab(tabPosition: Int) {
        for (fragment in childFragmentManager.fragments) {
            if (tabPosition == 0 && fragment is BestSearchFragment) {
                fragment.search(searchQuery?.trim()?: "", false)
                break
            } else if (tabPosition == 1 && fragment is PeopleSearchFragment) {
                fragment.search(searchQuery?.trim()?: "", false)
                break
            } else if (tabPosition == 2 && fragment is CommunitiesSearchFragment) {
                fragment.search(searchQuery?.trim()?: "", false)
                break
            } else if (tabPosition == 3 && fragment is NewsSearchFragment) {
                fragment.search(searchQuery?.trim()?: "", false)
                break
            } else if (tabPosition == 4 && fragment is PhotosSearchFragment) {
                fragment.search(searchQuery?.trim()?: "", false)
                break
            } else if (tabPosition == 5 && fragment is VideosSearchFragment) {
                fragment.search(searchQuery?.trim()?: "", false)
                break
            } else if (tabPosition == 6 && fragment is DocsSearchFragment) {
                fragment.search(searchQuery?.trim()?: "", false)
                break
            }
        }
    }

    /**
     * Same scan as sendQueryToTab, but it targets the selected tab and passes the caller's clear
     * flag: true for typing, false for the search action.
     */
    private fun applyQueryToCurrentTab(clear: Boolean) {
        for (fragment in childFragmentManager.fragments) {
            if (mTabLayout.selectedTabPosition == 0 && fragment is BestSearchFragment) {
                fragment.search(searchQuery?.trim()?: "", clear)
                break
            } else if (mTabLayout.selectedTabPosition == 1 && fragment is PeopleSearchFragment) {
                fragment.search(searchQuery?.trim()?: "", clear)
                break
            } else if (mTabLayout.selectedTabPosition == 2 && fragment is CommunitiesSearchFragment) {
                fragment.search(searchQuery?.trim()?: "", clear)
                break
            } else if (mTabLayout.selectedTabPosition == 3 && fragment is NewsSearchFragment) {
                fragment.search(searchQuery?.trim()?: "", clear)
                break
            } else if (mTabLayout.selectedTabPosition == 4 && fragment is PhotosSearchFragment) {
                fragment.search(searchQuery?.trim()?: "", clear)
                break
            } else if (mTabLayout.selectedTabPosition == 5 && fragment is VideosSearchFragment) {
                fragment.search(searchQuery?.trim()?: "", clear)
                break
            } else if (mTabLayout.selectedTabPosition == 6 && fragment is DocsSearchFragment) {
                fragment.search(searchQuery?.trim()?: "", clear)
                break
            }
        }
    }

    /**
     * Keeps fragments and titles as parallel lists, each entry paired with its position value and
     * both kept in the same order.
     */
    inner class SearchPagerAdapter (manager: FragmentManager) : androidx.fragment.app.FragmentPagerAdapter(manager) {
        private val fragments: ArrayList<Pair<BaseSearchFragment<*>, Int>> = ArrayList()
        private val titles: ArrayList<Pair<String, Int>> = ArrayList()

        /**
         * This count is used both as the page count and as the offscreen page limit.
         */
        override fun a(): Int {
            return fragments.size
        }

        // Inserts the tab before the first tab with a greater position, otherwise appends it
        fun addTab(fragment: BaseSearchFragment<*>, position: Int, title: String) {
            // Finds the first entry with a greater position. For example, adding position 3 to [0,
            // 1, 2, 4] sets sortPosition to 3 and inserts before 4, while adding 7 to [0..6] finds
            // none and appends.
            var foundPosition = -1
            var sortPosition = -1
            for(i in 0 until fragments.size) {
                if (position < fragments[i].second) {
                    sortPosition = i
                    break
                } else if (position == fragments[i].second) {
                    foundPosition = i
                    break
                }
            }
            if (sortPosition == -1) {
                fragments.add(Pair(fragment, position))
                titles.add(Pair(title, position))
            } else if (sortPosition >= 0) {
                fragments.add(sortPosition, Pair(fragment, position))
                titles.add(sortPosition, Pair(title, position))
            } else if (foundPosition != -1) {
                fragments[foundPosition] = Pair(fragment, position)
                titles[foundPosition] = Pair(title, position)
            }
        }

        /**
         * An out-of-range index returns the last fragment; with seven tabs, c(9) gives
         * DocsSearchFragment. On an empty list, last() throws NoSuchElementException.
         */
        override fun c(position: Int): BaseSearchFragment<*> {
            return if (position >= 0 && fragments.size > position)
                fragments[position].first
            else fragments.last().first
        }

        /**
         * There is no range check here; an index outside the titles list throws
         * IndexOutOfBoundsException.
         */
        override fun a(position: Int): CharSequence {
            return titles[position].first
        }
    }

    companion object
}
