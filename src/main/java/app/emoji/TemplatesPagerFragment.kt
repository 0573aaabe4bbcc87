/*
 * Shows message templates grouped by category, one ViewPager page per category plus a final tab
 * that opens the template store screen. Categories are fetched once through APIManager, cached in
 * a field and reused on later visits, since the instance is retained. setupTabs builds a
 * CategoryTemplatesFragment per category, each given the category and the recipient sex. It then
 * lets the TabLayout, linked to the pager in onCreateView, rebuild the tabs and decorates them in
 * applyTabIcons. Text chosen in a template is passed on through a weakly held TextListener.
 */
package app.emoji

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.kontakt.extensions.getSelectedColor
import api.APIManager
import callbacks.TextListener
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.TemplateCategoriesActivity
import com.alsarex.kontakt.model.TemplateCategory
import com.google.android.material.tabs.TabLayout
import com.quavito.flexinput.fragment.FlexInputFragment
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import keyboard.AttachmentPanelFragment
import java.lang.ref.WeakReference

class TemplatesPagerFragment : Fragment(), AttachmentPanelFragment, TextListener {

    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    private var pagerAdapter: TemplatesPagerAdapter? = null
    private var userVisible: Boolean = false
    private var flexInputFragment: FlexInputFragment? = null
    /**
     * Defaults to "both" unless the arguments or saved state supply a value; it is copied into
     * each category page's arguments.
     */
    private var recipientSex: String = "both"
    /**
     * Held weakly so this retained fragment does not keep the listener alive; text is silently
     * dropped once the listener is collected.
     */
    private var listenerRef: WeakReference<TextListener>? = null
    /**
     * Empty until the first successful load; after that loadCategories reuses it instead of
     * calling the API again.
     */
    private var categories: VKList<TemplateCategory> = VKList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflateView(inflater, container)
        flexInputFragment = parentFragment as? FlexInputFragment
        viewPager = view.findViewById(R.id.view_pager_templates)
        tabLayout = view.findViewById(R.id.page_tabs_templates)
        tabLayout?.setupWithViewPager(viewPager)
        val args = arguments
        // Arguments set the starting value, and the saved state applied right after takes priority
        // over them.
        recipientSex =
            if (args != null && args.containsKey("recipientSex")) args.getString("recipientSex") ?: recipientSex
            else recipientSex
        savedInstanceState?.let {
            if (it.containsKey("recipientSex")) {
                recipientSex = it.getString("recipientSex") ?: recipientSex
            }
        }
        // Runs on every view creation so the new pager gets tabs, from cache when available.
        loadCategories()
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flexInputFragment = parentFragment as? FlexInputFragment
        setRetainInstance(true)
    }

    fun setListener(listenerWeakRef: WeakReference<TextListener>?) {
        listenerRef = listenerWeakRef
    }

    override fun insertText(text: String) {
        listenerRef?.get()?.insertText(text)
    }

    override fun setActive(isActive: Boolean) {
        Log.d(TemplatesPagerFragment::class.java.simpleName, "isActive: " + isActive)
    }

    private fun buildTabTintList(): ColorStateList {
        // Without a context an empty list is returned, which leaves the icons untinted.
        val ctx = context ?: return ColorStateList(emptyArray(), intArrayOf())
        val theme = ctx.theme.obtainStyledAttributes(intArrayOf(R.attr.unactiveIconColor))
        val selected = ctx.getSelectedColor()
        // Selected tabs get the app's selected color; all other states fall back to the theme's
        // unactiveIconColor, or grey_700 when the theme does not define it.
        val tintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
            intArrayOf(selected, theme.getColor(0, ContextCompat.getColor(ctx, R.color.grey_700)))
        )
        // The TypedArray is recycled only after the color is read from it.
        theme.recycle()
        return tintList
    }

    private fun inflateView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.keyboard_templates_pager, container, false)

    private fun loadCategories() {
        if (categories.size > 0) {
            setupTabs(categories)
            return
        }
        APIManager.getCategories(context, object : VKApiCallback<VKList<TemplateCategory>> {
            override fun success(result: VKList<TemplateCategory>) {
                categories = result
                setupTabs(result)
            }

            // On failure no tabs are built; the error is logged and shown as a toast if the
            // fragment still has a context.
            override fun fail(error: VKApiExecutionException) {
                Log.e(TemplatesPagerFragment::class.java.simpleName, "getCategories failed", error)
                context?.let { ctx ->
                    Toast.makeText(ctx, error.message ?: error.toString(), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        // Categories are loaded only once a view exists; onCreateView covers a hint that arrives
        // earlier.
        if (isVisibleToUser && getView() != null) {
            loadCategories()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("recipientSex", recipientSex)
    }

    fun setupTabs(categories: VKList<TemplateCategory>) {
        if (context != null) {
            // A fresh adapter is built each time, so repeated calls replace the pages rather than
            // append to them.
            pagerAdapter = TemplatesPagerAdapter(childFragmentManager)
            for (i in 0 until categories.size) {
                val args = Bundle()
                args.putParcelable("CategoryTemplatesFragment.category_templates", categories[i])
                args.putString("recipientSex", recipientSex)
                val fragment = CategoryTemplatesFragment()
                fragment.setArguments(args)
                // Titles are empty because applyTabIcons puts the category emoji on each tab
                // afterwards.
                pagerAdapter?.addTab(fragment, "")
            }
        }

        // Setting the adapter makes the linked TabLayout rebuild its tabs from the pages, so the
        // icons must be applied after this line.
        viewPager?.adapter = pagerAdapter
        applyTabIcons(categories)
        // Clearing first keeps repeated setupTabs calls from stacking duplicate listeners.
        tabLayout?.clearOnTabSelectedListeners()
        tabLayout?.addOnTabSelectedListener(TemplateTabListener(categories, this))
        viewPager?.clearOnPageChangeListeners()
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Keeps the highlighted tab in step when the user swipes between pages.
                tabLayout?.getTabAt(position)?.select()
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        tabLayout?.getTabAt(0)?.select()

        val ctx = context
        if (ctx != null) {
            val array = ctx.theme.obtainStyledAttributes(
                intArrayOf(R.attr.cardItemBackgroundColor, R.attr.unactiveIconColor)
            )
            val accentColor = ctx.getSelectedColor()
            // Background comes from cardItemBackgroundColor, with grey_100 as fallback, and the
            // indicator uses the selected color to match the tint of the icons.
            tabLayout?.setBackgroundColor(array.getColor(0, ContextCompat.getColor(ctx, R.color.grey_100)))
            tabLayout?.setSelectedTabIndicatorColor(accentColor)
            array.recycle()
        }
    }

    /**
     * Tabs 0 to size-1 get their category's emoji as text. Tab number size is the store tab: an
     * existing one is reused, otherwise one is appended, so repeated calls do not add more.
     */
    fun applyTabIcons(categories: VKList<TemplateCategory>) {
        val tint = buildTabTintList()
        for (i in 0 until categories.size) {
            val tab = tabLayout?.getTabAt(i)
            tab?.setText(categories[i].emoji)
            tab?.icon?.let { drawable ->
                val wrapped = DrawableCompat.wrap(drawable)
                DrawableCompat.setTintList(wrapped, tint)
            }
        }
        // One more tab after the categories, used to open the template store
        val extraIndex = categories.size
        val existingTab = tabLayout?.getTabAt(extraIndex)
        val extraTab = existingTab ?: tabLayout?.newTab()
        if (existingTab == null && extraTab != null) {
            tabLayout?.addTab(extraTab)
        }
        extraTab?.setIcon(R.drawable.outline_store_24)
        extraTab?.icon?.let { drawable ->
            val wrapped = DrawableCompat.wrap(drawable)
            DrawableCompat.setTintList(wrapped, tint)
        }
    }

    private class TemplateTabListener(
        private val categories: VKList<TemplateCategory>,
        private val fragment: TemplatesPagerFragment
    ) : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab) {}

        override fun onTabUnselected(tab: TabLayout.Tab) {}

        /**
         * With 3 categories, tabs 0–2 switch pages and tab 3 starts TemplateCategoriesActivity
         * without changing the page.
         */
        override fun onTabSelected(tab: TabLayout.Tab) {
            val pos = tab.position
            if (pos == categories.size) {
                fragment.activity?.let { ctx ->
                    ctx.startActivity(Intent(ctx, TemplateCategoriesActivity::class.java))
                }
            } else {
                fragment.viewPager?.setCurrentItem(pos)
            }
        }
    }

    /**
     * The fragments and titles lists are filled together in addTab, so one index refers to the
     * same tab in both.
     */
    inner class TemplatesPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        private val fragments = ArrayList<Fragment>()
        private val titles = ArrayList<String>()

        override fun getCount(): Int = fragments.size

        override fun getItem(position: Int): Fragment = fragments[position]

        override fun getPageTitle(position: Int): CharSequence = titles[position]

        fun addTab(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }
    }
}
