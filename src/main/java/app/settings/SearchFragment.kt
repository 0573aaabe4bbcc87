/*
 * Hosts a tabbed search screen: a toolbar with a text field sits above a pager of seven search
 * pages, and each page is a child fragment. Typed text is trimmed into `query` and pushed to the
 * selected page with a reload through applySearch. A tab switch hands the same text to the new
 * page without a reload through setFragmentQuery. The options menu shows the filter and
 * go-to-profile items per tab from two boolean arrays indexed by tab position. The filter icon's
 * badge shows the selected page's getAttempts value, and filter dialogs report back through the
 * ParamsListener callbacks.
 */
package app.settings

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.content.DialogInterface
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

import app.badge.BadgeHelper
import dialogs.DialogHelper
import app.dialogs.FilterGroupsDialog
import app.dialogs.PeopleFilterDialog
import app.dialogs.VideoFilterDialog
import app.kontakt.extensions.applyAppBarColor
import app.kontakt.extensions.openLink
import app.search.DocsSearchTabFragment
import app.search.GlobalSearchTabFragment
import app.search.GroupsSearchTabFragment
import app.search.NewsSearchTabFragment
import app.search.PhotosSearchTabFragment
import app.search.UsersSearchTabFragment
import app.search.VideosSearchTabFragment
import com.alsarex.kontakt.R
import ui.callback.ParamsListener

/**
 * Retains its instance (see onCreate), so the adapter, query and menu fields outlive each
 * re-inflated view hierarchy.
 */
class SearchFragment : Fragment(), ParamsListener {
    // Views
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var toolbar: Toolbar
    private lateinit var searchView: EditText
    private lateinit var clearButton: ImageView
    // Adapters
    private var adapter: SearchPagerAdapter? = null

    // General
    private var query: String? = null
    /**
     * Kept from onCreateOptionsMenu so that later tab and filter callbacks can toggle items. While
     * it is null, those menu updates are skipped.
     */
    private var menu: Menu? = null
    // Per-tab visibility of the filter and go-to-profile menu items
    private var filterEnabled = booleanArrayOf(false, true, true, false, false, true, false)
    /**
     * Go-to-profile shows on tabs 0 to 2 only. Both arrays need an entry for every tab, because
     * onTabSelected indexes them directly by position.
     */
    private var profileEnabled = booleanArrayOf(true, true, true, false, false, false, false)

    /**
     * Runs after onCreateView has bound the lateinit views. It wires the toolbar, pager, tabs and
     * listeners, then selects an initial tab from the arguments.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = getActivity()
        // The toolbar becomes the action bar only under an AppCompatActivity. The up arrow it
        // shows arrives as android.R.id.home in onOptionsItemSelected.
        if (activity is androidx.appcompat.app.AppCompatActivity) {
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.run {
                setDisplayHomeAsUpEnabled(true)
                setDisplayShowHomeEnabled(true)
            }
        }

        context?.applyAppBarColor(appBarLayout, toolbar, tabLayout)

        // Because the instance is retained, the adapter is built only once and later views reuse
        // it. Each page first reuses a child fragment of the matching type already held by the
        // child fragment manager, for example after restoration, so no duplicate page of that type
        // is created.
        if (adapter == null) {
            adapter = SearchPagerAdapter(childFragmentManager)
            adapter?.apply {
                // Positions 0 to 6 given here are the indexes that the boolean arrays and the tab
                // checks in applySearch, setFragmentQuery and onFilterClicked rely on.
                addFragment(childFragmentManager.fragments.filterIsInstance<GlobalSearchTabFragment>().firstOrNull() ?: GlobalSearchTabFragment(), 0, getString(R.string.search_best))
                addFragment(childFragmentManager.fragments.filterIsInstance<UsersSearchTabFragment>().firstOrNull() ?: UsersSearchTabFragment(), 1, getString(R.string.search_people))
                addFragment(childFragmentManager.fragments.filterIsInstance<GroupsSearchTabFragment>().firstOrNull() ?: GroupsSearchTabFragment(), 2, getString(R.string.search_communities))
                addFragment(childFragmentManager.fragments.filterIsInstance<NewsSearchTabFragment>().firstOrNull() ?: NewsSearchTabFragment(), 3, getString(R.string.search_news))
                addFragment(childFragmentManager.fragments.filterIsInstance<PhotosSearchTabFragment>().firstOrNull() ?: PhotosSearchTabFragment(), 4, getString(R.string.search_photos))
                addFragment(childFragmentManager.fragments.filterIsInstance<VideosSearchTabFragment>().firstOrNull() ?: VideosSearchTabFragment(), 5, getString(R.string.search_videos))
                addFragment(childFragmentManager.fragments.filterIsInstance<DocsSearchTabFragment>().firstOrNull() ?: DocsSearchTabFragment(), 6, getString(R.string.docs))
            }
        }
        // Reattaching and notifying rebuilds the pager for the new view. An offscreen limit equal
        // to the page count (7) keeps every page instantiated, so applySearch can find each page
        // among the child fragments.
        viewPager.run {
            adapter = this@SearchFragment.adapter
            this.adapter?.notifyDataSetChanged()
            offscreenPageLimit = this@SearchFragment.adapter?.getCount() ?: 0
        }
        // Builds one tab per adapter page, titled by getPageTitle.
        tabLayout.setupWithViewPager(viewPager)

        // Sets the clear button for text already in the field, such as text restored with the
        // view, before any change event fires.
        if (TextUtils.isEmpty(searchView.text.toString()))
            clearButton.visibility = View.GONE
        else
            clearButton.visibility = View.VISIBLE

        searchView.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Each change reloads only the selected page. Other pages receive the text when
                // their tab is selected.
                query = s.trim().toString()
                applySearch(true)

                if (TextUtils.isEmpty(s))
                    clearButton.visibility = View.GONE
                else clearButton.visibility = View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        // Emptying the field fires onTextChanged, which empties query, reloads the selected page
        // and hides this button.
        clearButton.setOnClickListener {
            searchView.setText("")
        }
        // Drops earlier tab listeners, including the one setupWithViewPager adds. The replacement
        // still switches pages through its ViewPagerOnTabSelectedListener superclass.
        tabLayout.clearOnTabSelectedListeners()
        tabLayout.addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // On a tab change, the current text is handed to the newly selected page without a
                // reload; first, so that a page that loads as the pager shows it asks for that text.
                query = searchView.text.toString().trim().toString()
                setFragmentQuery(tab.position)
                super.onTabSelected(tab)

                // Menu items follow the new tab. For example, tab 5 hides go-to-profile (false)
                // and shows the filter (true), and the filter badge is then set to that page's
                // getAttempts value.
                menu?.findItem(R.id.action_go_to_profile)?.isVisible = profileEnabled[tab.position]
                val item = menu?.findItem(R.id.action_filter)
                val badgeDrawable = item?.icon as? LayerDrawable
                item?.isVisible = filterEnabled[tab.position]
                if (item?.isVisible == true && badgeDrawable != null)
                    context?.let { BadgeHelper.update(it, badgeDrawable, adapter?.getItem(tabLayout.selectedTabPosition!!)?.getAttempts().toString()) }
            }
        })

        // ARG_TAB picks the initial tab, and selecting it runs the listener above, so query and
        // the menu follow. An index with no tab is ignored because getTabAt returns null for it.
        val bundle = arguments
        if (bundle != null && bundle.containsKey(ARG_TAB)) {
            val i = bundle.getInt(ARG_TAB, 0)
            tabLayout.getTabAt(i)?.select()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Makes onCreateOptionsMenu run. The next line keeps this object across configuration
        // changes while its views are recreated.
        setHasOptionsMenu(true)
        setRetainInstance(true)
    }

    /**
     * Binds every lateinit view field. Every callback below that touches these views depends on
     * this running first.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_search, container, false)

        appBarLayout = view.findViewById(R.id.appbar)
        tabLayout = view.findViewById(R.id.tabs)
        viewPager = view.findViewById(R.id.viewpager)
        toolbar = view.findViewById(R.id.toolbar)
        searchView = view.findViewById(R.id.search_view)
        clearButton = view.findViewById(R.id.search_clear)

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.global_search_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // Stored for later updates from tab selection and the filter callbacks.
        this.menu = menu

        // The menu may be created after a tab change, so visibility and the badge are recomputed
        // from the pager's current page. The range check keeps lookups within the seven array
        // entries.
        if ((viewPager.currentItem >= 0)
                && (viewPager.currentItem <= filterEnabled.lastIndex)) {
            menu.findItem(R.id.action_filter)?.run {
                isVisible = filterEnabled[viewPager.currentItem]
                if (filterEnabled[viewPager.currentItem]) {
                    val badgeDrawable = icon as? LayerDrawable
                    if (badgeDrawable != null) {
                        context?.let { BadgeHelper.update(it, badgeDrawable, adapter?.getItem(tabLayout.selectedTabPosition)?.getAttempts()?.toString() ?: "") }
                    }
                }
            }
        }
        if ((viewPager.currentItem >= 0)
                && (viewPager.currentItem <= profileEnabled.lastIndex)) {
            menu.findItem(R.id.action_go_to_profile)?.isVisible = profileEnabled[viewPager.currentItem]
        }
    }

    /**
     * Every item, handled or not, is reported as consumed by returning true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                getActivity()?.finish()
            }
            R.id.action_go_to_profile -> {
                val activity = context
                if (activity != null) {
                    // Asks for a screen name and opens a profile link built by appending the
                    // entered text. Both outcomes dismiss the dialog.
                    DialogHelper.showScreenNameDialog(activity, "", getString(R.string.screen_name), getString(R.string.go_to_profile), getString(R.string.go_to), getString(R.string.cancel), object : DialogHelper.TextInputListener {
                        override fun onTextInput(dialog: DialogInterface, text: String) {
                            getActivity()?.let { it.openLink("https://vk.com/$text") }

                            dialog.dismiss()
                        }

                        override fun onCancel(dialog: DialogInterface) {
                            dialog.dismiss()
                        }
                    })
                }
            }
            R.id.action_filter -> {
                onFilterClicked()
            }
            R.id.action_search -> {
                // The search action resends the current query to the selected page without forcing
                // a reload.
                applySearch(false)
            }
        }

        return true
    }

    override fun onResume() {
        super.onResume()

        // Reapplies the app bar colours each time the screen resumes, in addition to the call in
        // onViewCreated.
        context?.applyAppBarColor(appBarLayout, toolbar, tabLayout)
    }

    override fun onParamsAdded(position: Int, parameters: HashMap<String, String>) {
        // Parameters are first applied as in onParamsInserted. The selected page is then refreshed
        // with the current trimmed text, without a reload.
        onParamsInserted(position, parameters)
        adapter?.getItem(tabLayout.selectedTabPosition!!)?.updateStatus(searchView.text?.toString()?.trim()?.toString()
                ?: "", false)
    }

    override fun onParamsInserted(position: Int, parameters: HashMap<String, String>) {
        val item = menu?.findItem(R.id.action_filter)
        val badgeDrawable = item?.icon as? LayerDrawable

        // position only gates the update to the range 0 to 6. The item visibility and the page
        // that receives the parameters come from the pager's current page and the selected tab.
        if (position >= 0 && position <= filterEnabled.lastIndex) {
            menu?.findItem(R.id.action_filter)?.isVisible = filterEnabled[viewPager.currentItem]

            // The selected page receives the parameters before its getAttempts value is read for
            // the badge below.
            adapter?.getItem(tabLayout.selectedTabPosition!!)?.applyParameters(parameters)
            if (badgeDrawable != null) {
                context?.let { BadgeHelper.update(it, badgeDrawable, adapter?.getItem(tabLayout.selectedTabPosition!!)?.getAttempts()?.toString() ?: "") }
            }
        }
    }

    private fun onFilterClicked() {
        // Without an attached activity, no dialog is shown.
        val activity = getActivity() ?: return

        // Each dialog is seeded with the selected page's current parameters, or an empty map if
        // there are none, and is shown in the child fragment manager. Tabs other than 1, 2 and 5
        // open nothing.
        when (tabLayout.selectedTabPosition) {
            1 -> {
                val bundle = Bundle().apply {
                    putSerializable("parameters", adapter?.getItem(tabLayout.selectedTabPosition!!)?.getParameters() ?: HashMap<String, String>())
                }
                PeopleFilterDialog.newInstance(childFragmentManager, bundle).showDialog()
            }
            2 -> {
                val bundle = Bundle().apply {
                    putSerializable("parameters", adapter?.getItem(tabLayout.selectedTabPosition!!)?.getParameters() ?: HashMap<String, String>())
                }
                FilterGroupsDialog.newInstance(childFragmentManager, bundle).showDialog()
            }
            5 -> {
                val bundle = Bundle().apply {
                    putSerializable("parameters", adapter?.getItem(tabLayout.selectedTabPosition!!)?.getParameters() ?: HashMap<String, String>())
                }
                app.dialogs.VideoFilterDialog.newInstance(childFragmentManager, bundle).showDialog()
            }
        }
    }

    private fun applySearch(reload: Boolean) {
        // Finds the child fragment whose type matches the selected tab and passes it the trimmed
        // query, or an empty string when query is null. The loop stops at the first match. reload
        // is true from typing and false from the search action.
        for (fragment in childFragmentManager.fragments) {
            if (tabLayout.selectedTabPosition == 0 && fragment is GlobalSearchTabFragment) {
                fragment.updateStatus(query?.trim()?.toString() ?: "", reload)
                break
            }
            if (tabLayout.selectedTabPosition == 1 && fragment is UsersSearchTabFragment) {
                fragment.updateStatus(query?.trim()?.toString() ?: "", reload)
                break
            }
            if (tabLayout.selectedTabPosition == 2 && fragment is GroupsSearchTabFragment) {
                fragment.updateStatus(query?.trim()?.toString() ?: "", reload)
                break
            }
            if (tabLayout.selectedTabPosition == 3 && fragment is NewsSearchTabFragment) {
                fragment.updateStatus(query?.trim()?.toString() ?: "", reload)
                break
            }
            if (tabLayout.selectedTabPosition == 4 && fragment is PhotosSearchTabFragment) {
                fragment.updateStatus(query?.trim()?.toString() ?: "", reload)
                break
            }
            if (tabLayout.selectedTabPosition == 5 && fragment is VideosSearchTabFragment) {
                fragment.updateStatus(query?.trim()?.toString() ?: "", reload)
                break
            }
            if (tabLayout.selectedTabPosition == 6 && fragment is DocsSearchTabFragment) {
                fragment.updateStatus(query?.trim()?.toString() ?: "", reload)
                break
            }
        }
    }

    private fun setFragmentQuery(position: Int) {
        // Uses the same type-by-position lookup as applySearch, but for an explicit position and
        // never reloading. The tab listener calls it before the pager switches pages.
        for (fragment in childFragmentManager.fragments) {
            if (position == 0 && fragment is GlobalSearchTabFragment) {
                fragment.updateStatus(query?.trim()?.toString() ?: "", false)
                break
            }
            if (position == 1 && fragment is UsersSearchTabFragment) {
                fragment.updateStatus(query?.trim()?.toString() ?: "", false)
                break
            }
            if (position == 2 && fragment is GroupsSearchTabFragment) {
                fragment.updateStatus(query?.trim()?.toString() ?: "", false)
                break
            }
            if (position == 3 && fragment is NewsSearchTabFragment) {
                fragment.updateStatus(query?.trim()?.toString() ?: "", false)
                break
            }
            if (position == 4 && fragment is PhotosSearchTabFragment) {
                fragment.updateStatus(query?.trim()?.toString() ?: "", false)
                break
            }
            if (position == 5 && fragment is VideosSearchTabFragment) {
                fragment.updateStatus(query?.trim()?.toString() ?: "", false)
                break
            }
            if (position == 6 && fragment is DocsSearchTabFragment) {
                fragment.updateStatus(query?.trim()?.toString() ?: "", false)
                break
            }
        }
    }

    /**
     * Keeps pages and titles as parallel lists of (value, position) pairs sorted by position. List
     * index and tab index coincide while positions run from 0 without gaps.
     */
    inner class SearchPagerAdapter(manager: FragmentManager) : androidx.fragment.app.FragmentPagerAdapter(manager) {
        /**
         * The second element is the requested position, and instantiateItem preserves it when
         * swapping in a restored instance.
         */
        private val fragments = ArrayList<Pair<BaseLifecycleFragment<*>, Int>>()
        private val titles = ArrayList<Pair<String, Int>>()

        override fun getItem(position: Int): BaseLifecycleFragment<*> {
            // Out-of-range positions fall back to the last page. For example, getItem(9) with
            // seven pages returns the docs page.
            return if (position < 0 || fragments.size <= position) fragments.last().first else fragments[position].first
        }

        override fun getCount(): Int {
            return fragments.size
        }

        // The pager may reattach restored pages instead of calling getItem, so the list keeps the
        // instances that are actually shown.
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            if (fragment is BaseLifecycleFragment<*>) {
                // Only BaseLifecycleFragment instances replace the stored entry. Any other object
                // is returned without touching the list.
                fragments[position] = Pair(fragment, fragments[position].second)
            }
            return fragment
        }

        // Keeps the pages ordered by position; an existing position is replaced
        fun addFragment(fragment: BaseLifecycleFragment<*>, position: Int, title: String) {
            // index marks the first entry with a larger position, and the new page is inserted
            // before it. priorIndex marks an entry with the same position, which is replaced. For
            // example, with positions [0, 2], adding 1 gives index 1 and [0, 1, 2]. Adding 2 gives
            // priorIndex 1, which is replaced, and adding 3 finds neither and appends.
            var index = -1
            var priorIndex = -1
            for (i in fragments.indices) {
                if (position < fragments[i].second) {
                    index = i
                    break
                }
                if (position == fragments[i].second) {
                    priorIndex = i
                    break
                }
            }
            if (index == -1 && priorIndex == -1) {
                fragments.add(Pair(fragment, position))
                titles.add(Pair(title, position))
            } else if (index >= 0) {
                fragments.add(index, Pair(fragment, position))
                titles.add(index, Pair(title, position))
            } else if (priorIndex != -1) {
                fragments[priorIndex] = Pair(fragment, position)
                titles[priorIndex] = Pair(title, position)
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Titles share the pages' order, so this index matches getItem's.
            return titles[position].first
        }
    }

    companion object {
        /**
         * Bundle key for the initial tab index read in onViewCreated.
         */
        const val ARG_TAB = "SearchFragment.TAB"
    }
}
