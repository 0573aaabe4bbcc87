/*
 * Shows one template category as three swipeable tabs, each a list fragment given the same
 * category and a different integer type. onCreateView binds the views, reads the optional
 * "category" argument and installs the toolbar as the action bar. It then builds the tab adapter
 * once. onResume reapplies the theme color to the toolbar and tabs. The adapter keeps pages and
 * titles in two parallel lists filled by addPage.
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
import com.alsarex.kontakt.fragment.templates.list.TemplateListFragment
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.model.TemplateCategory
import com.google.android.material.tabs.TabLayout

/**
 * A simple [Fragment] subclass.
 */
class TemplateCategoryFragment : Fragment() {
    @BindView(R.id.tab_layout)
    lateinit var mTabLayout: TabLayout
    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar
    @BindView(R.id.view_pager)
    lateinit var mViewPager: ViewPager
    /**
     * Set from arguments in onCreateView and stays null when the key is absent; the action bar
     * then falls back to the generic templates title and every page receives a null "category".
     */
    private var category: TemplateCategory? = null
    private var viewCache: HashMap<Int, View>? = null
    private var pagerAdapter: TemplatesPagerAdapter? = null

    override fun onResume() {
        super.onResume()
        val context = context
        if (context != null) {
            // Repeats the coloring done in onCreateView so the current theme color is applied
            // again each time the fragment resumes.
            val color = ThemeUtils.getThemeColor(context)
            mToolbar.setBackgroundColor(color)
            mTabLayout.setBackgroundColor(color)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_likes_reposts, container, false)
        ButterKnife.bind(this, v)
        if (arguments != null && requireArguments().containsKey("category")) {
            category = requireArguments().getParcelable("category")
        }
        // setSupportActionBar needs an AppCompatActivity; under any other host the toolbar gets no
        // title or up button.
        if (activity is AppCompatActivity) {
            val activity = activity as AppCompatActivity
            activity.setSupportActionBar(mToolbar)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            activity.supportActionBar?.setDisplayShowHomeEnabled(true)
            activity.supportActionBar?.title =
                category?.title ?: activity.getString(R.string.templates)
        }
        val context = context
        if (context != null) {
            val color = ThemeUtils.getThemeColor(context)
            mToolbar.setBackgroundColor(color)
            mTabLayout.setBackgroundColor(color)
        }
        // Built only while the field is null, so a recreated view on a surviving fragment instance
        // reuses the same adapter and pages instead of adding them twice.
        if (pagerAdapter == null) {
            pagerAdapter = TemplatesPagerAdapter(childFragmentManager)
            // Pages are added with type 2, 0, 1 in that order, so tab positions 0, 1, 2 carry
            // those type values.
            var fragment: TemplateListFragment = TemplateListFragment()
            var args = Bundle()
            args.putParcelable("category", category)
            args.putInt("type", 2)
            fragment.arguments = args
            pagerAdapter!!.addPage(fragment, getString(R.string.templates_for_all))
            fragment = TemplateListFragment()
            args = Bundle()
            args.putParcelable("category", category)
            args.putInt("type", 0)
            fragment.arguments = args
            pagerAdapter!!.addPage(fragment, getString(R.string.templates_for_her))
            fragment = TemplateListFragment()
            args = Bundle()
            args.putParcelable("category", category)
            args.putInt("type", 1)
            fragment.arguments = args
            pagerAdapter!!.addPage(fragment, getString(R.string.templates_for_him))
        }
        mViewPager.adapter = pagerAdapter
        // Equal to the page count, 3 here, so no list page is destroyed while swiping between
        // tabs.
        mViewPager.offscreenPageLimit = pagerAdapter?.count ?: 0
        mViewPager.currentItem = 0
        mTabLayout.tabGravity = TabLayout.GRAVITY_FILL
        // Comes after the adapter is set because the tabs read their labels from getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager)
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun clearViewCache() {
        if (viewCache != null) viewCache!!.clear()
    }

    internal inner class TemplatesPagerAdapter(
        manager: FragmentManager
    ) : FragmentPagerAdapter(manager) {
        /**
         * Both lists grow only together in addPage, which keeps index i of each describing the
         * same tab.
         */
        private val fragmentList: MutableList<Fragment> = ArrayList()
        private val titleList: MutableList<String> = ArrayList()
        override fun getItem(position: Int): Fragment {
            // Returns the stored instance rather than a new one; a position at or beyond getCount
            // throws.
            return fragmentList[position]
        }

        override fun getCount(): Int {
            return fragmentList.size
        }

        fun addPage(fragment: Fragment, title: String) {
            fragmentList.add(fragment)
            titleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titleList[position]
        }
    }

}
