/*
 * Shows the templates of one category across three pages of TabTemplateCategoryFragment, each
 * given the same category and a different type value. onCreateView reads the category from the
 * arguments, titles and colors the toolbar, builds the pager adapter once, and attaches it to the
 * tab strip. onResume reapplies the toolbar color each time the screen returns. TabPagerAdapter
 * keeps fragments and titles in two parallel lists, filled in tab order.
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
import app.template.category.TabTemplateCategoryFragment
import app.kontakt.extensions.getToolbarColor
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.TemplateCategory
import com.google.android.material.tabs.TabLayout

/**
 * Shows the templates of a category in tabs: for all, for her and for him.
 */
class TemplateCategoryFragment : Fragment() {

    /**
     * This is null when the arguments lack "category"; the title then falls back to the generic
     * templates string, and the pages receive a null category.
     */
    private var category: TemplateCategory? = null
    /**
     * The adapter is kept across view recreation so the three pages are built only once per
     * fragment instance.
     */
    private var pagerAdapter: TabPagerAdapter? = null
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var toolbar: Toolbar

    override fun onResume() {
        super.onResume()
        // Reading the color again on resume picks up any change in what getToolbarColor returns
        // while the screen was away.
        context?.also {
            val toolbarColor = it.getToolbarColor()
            toolbar.setBackgroundColor(toolbarColor)
            tabLayout.setBackgroundColor(toolbarColor)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val rootView = inflater.inflate(R.layout.fragment_likes_reposts, container, false)

        tabLayout = rootView.findViewById(R.id.tabs)
        viewPager = rootView.findViewById(R.id.viewpager)
        toolbar = rootView.findViewById(R.id.toolbar)

        arguments?.takeIf { it.containsKey("category") }?.let {
            category = it.getParcelable("category")
        }

        (activity as? AppCompatActivity)?.let {
            it.setSupportActionBar(toolbar)
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.supportActionBar?.setDisplayShowHomeEnabled(true)
            it.supportActionBar?.setTitle(category?.title ?: it.getString(R.string.templates))
        }

        context?.also {
            val toolbarColor = it.getToolbarColor()
            toolbar.setBackgroundColor(toolbarColor)
            tabLayout.setBackgroundColor(toolbarColor)
        }

        // Because of the null check, a recreated view reuses the existing adapter instead of
        // adding three more pages.
        if (pagerAdapter == null) {
            pagerAdapter = TabPagerAdapter(childFragmentManager)

            TabTemplateCategoryFragment().also {
                val bundle = Bundle()
                bundle.putParcelable("category", category)
                // Pages are added in the order for all, for her, for him; the type value is the
                // only argument that differs between them.
                bundle.putInt("type", 2)
                it.setArguments(bundle)
                pagerAdapter?.addFragment(it, getString(R.string.templates_for_all))
            }
            TabTemplateCategoryFragment().also {
                val bundle = Bundle()
                bundle.putParcelable("category", category)
                bundle.putInt("type", 0)
                it.setArguments(bundle)
                pagerAdapter?.addFragment(it, getString(R.string.templates_for_her))
            }
            TabTemplateCategoryFragment().also {
                val bundle = Bundle()
                bundle.putParcelable("category", category)
                bundle.putInt("type", 1)
                it.setArguments(bundle)
                pagerAdapter?.addFragment(it, getString(R.string.templates_for_him))
            }
        }

        viewPager.adapter = pagerAdapter
        // With 3 pages the limit becomes 3, so no page is torn down when switching tabs.
        viewPager.offscreenPageLimit = pagerAdapter?.count ?: 0

        viewPager.currentItem = 0

        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        // setupWithViewPager takes the tab labels from getPageTitle, so a title must exist for
        // every fragment.
        tabLayout.setupWithViewPager(viewPager)

        return rootView
    }

    inner class TabPagerAdapter(fm: FragmentManager) :
            FragmentPagerAdapter(fm) {

        /**
         * fragments and titles share indexes. addFragment is the only writer and appends to both,
         * so position n in one matches position n in the other.
         */
        private val fragments = ArrayList<Fragment>()
        private val titles = ArrayList<String>()

        override fun getCount(): Int = fragments.size

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

        override fun getItem(position: Int): Fragment = fragments[position]

        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }
    }
}
