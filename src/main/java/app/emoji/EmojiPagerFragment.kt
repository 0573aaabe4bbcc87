/*
 * Builds the emoji keyboard panel: a ViewPager whose page 0 is an EmojiGridFragment of recent
 * emojis and whose later pages each show one category from EmojiRepository. A TabLayout of tinted
 * icons is kept in step with the pager. onCreateView binds the views and then calls setupPager,
 * which fills the adapter, styles the tabs and wires both selection listeners. A child page
 * reports a tapped emoji through insertText, which appends it to the FlexInputFragment given to
 * the constructor, and the backspace button deletes that fragment's last character; with no
 * fragment, both do nothing.
 */
package app.emoji

import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import api.APIManager
import keyboard.AttachmentPanelFragment
import app.data.EmojiRepository
import app.kontakt.extensions.getRecentEmojis
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.openDefaultRealm
import callbacks.TextListener
import com.alsarex.kontakt.R
import com.google.android.material.tabs.TabLayout
import com.quavito.flexinput.fragment.FlexInputFragment
import com.quavito.flexinput.model.EmojiCategory

class EmojiPagerFragment(private val emojiCategoriesFragment: FlexInputFragment? = null) : Fragment(), AttachmentPanelFragment, TextListener {

    private lateinit var pageTabs: TabLayout
    private lateinit var pageLayout: ConstraintLayout
    private lateinit var viewPager: ViewPager
    private lateinit var backspaceView: ImageView

    private var pagerAdapter: EmojiPagerAdapter? = null

    /**
     * Keeps page fragments and titles in two parallel lists that addFragment fills in step, so one
     * position indexes both. getItem returns the instances built in setupPager rather than
     * creating new ones.
     */
    inner class EmojiPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        private val fragments = mutableListOf<Fragment>()
        private val titles = mutableListOf<String>()

        // Page count
        override fun getCount(): Int {
            return fragments.size
        }

        // Page title
        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        // Page fragment
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }
    }

    private fun buildTabColors(): ColorStateList {
        val context = context
        if (context != null) {
            val ta = context.theme.obtainStyledAttributes(intArrayOf(R.attr.unactiveIconColor))
            val colors = intArrayOf(context.getSelectedColor(), ta.getColor(0, ContextCompat.getColor(context, R.color.grey_700)))
            ta.recycle()

            // The selected state is listed first because a ColorStateList uses the first entry
            // that matches, and the empty set matches every state. Selected tabs get the selected
            // color; the rest get unactiveIconColor, or grey_700 as a fallback.
            return ColorStateList(arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()), colors)
        } else {
            return ColorStateList(arrayOf<IntArray>(), intArrayOf())
        }
    }

    private fun setupPager() {
        val context = context
        val emojiCategories = if (context != null) {
            EmojiRepository.getEmojiCategories(context)
        } else {
            null
        }
        if (emojiCategories != null) {
            pagerAdapter = EmojiPagerAdapter(childFragmentManager)
            // Page 0 shows the recent emojis, every other page one category
            for (i in 0..emojiCategories.size) {
                if (1 <= i && i < emojiCategories.size + 1) {
                    pagerAdapter?.addFragment(EmojiCategoryFragment().apply {
                        arguments = Bundle().apply {
                            putParcelable("emoji_categories", emojiCategories[i - 1])
                        }
                    }, "")
                } else {
                    pagerAdapter?.addFragment(EmojiGridFragment(), "")
                }
            }
            styleTabs(emojiCategories)
        }
        // Old listeners are cleared first, so running setupPager again does not stack duplicate
        // handlers.
        viewPager.clearOnPageChangeListeners()
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Swiping selects the matching tab, and picking a tab moves the pager. The round trip
            // stops because select() on a tab that is already selected reaches only the empty
            // onTabReselected.
            override fun onPageSelected(position: Int) {
                val tab = pageTabs.getTabAt(position)
                tab?.select()
            }

        })
        pageTabs.clearOnTabSelectedListeners()
        pageTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.currentItem = tab.position
            }
        })
        viewPager.adapter = pagerAdapter
        // Opens on the recent page only when the user has recent emojis; otherwise it opens on the
        // first category page, index 1.
        val realm = openDefaultRealm()
        val recentEmojis = realm.getRecentEmojis(APIManager.getUserId())
        if (recentEmojis.isNotEmpty()) {
            viewPager.currentItem = 0
        } else {
            viewPager.currentItem = 1
        }
        if (!realm.isClosed) {
            realm.close()
        }
    }

    // Backspace button click
    private fun onBackspaceClick(view: View) {
        emojiCategoriesFragment?.deleteLastCharacter()
    }

    private fun styleTabs(emojiCategories: List<EmojiCategory>) {
        val tabColors = buildTabColors()

        // An existing tab at an index is reused and only gets a new icon, so calling this again
        // adds no duplicate tabs. Tab 0 carries the clock icon for the recent page.
        val recentTab = (pageTabs.getTabAt(0) ?: pageTabs.newTab())
                .setIcon(R.drawable.outline_access_time_24)
        if (pageTabs.getTabAt(0) == null) {
            pageTabs.addTab(recentTab)
        }

        // The icon is wrapped before the tint list is set, so selected and unselected tabs take
        // their colors from buildTabColors.
        recentTab.icon?.also { recentTab.setIcon(DrawableCompat.wrap(it).also { w -> DrawableCompat.setTintList(w, tabColors) }) }

        for (offsetIndex in 0 until emojiCategories.size) {
            // Tab indices are shifted by one because tab 0 belongs to the recent page, which
            // matches the page order built in setupPager.
            val index = offsetIndex + 1
            val tab = (pageTabs.getTabAt(index) ?: pageTabs.newTab())
                    .setIcon(emojiCategories[offsetIndex].icon)
            if (pageTabs.getTabAt(index) == null) {
                pageTabs.addTab(tab)
            }

            tab.icon?.also { tab.setIcon(DrawableCompat.wrap(it).also { w -> DrawableCompat.setTintList(w, tabColors) }) }
        }

        val context = context
        if (context != null) {
            val theme = context.theme
            val ta = theme.obtainStyledAttributes(intArrayOf(
                    R.attr.unactiveIconColor,
                    R.attr.cardItemBackgroundColor
            ))
            val tintColor = context.getSelectedColor()
            // Backspace is tinted with unactiveIconColor, falling back to the selected color when
            // the theme lacks that attribute. The panel background uses cardItemBackgroundColor,
            // or grey_100 as a fallback.
            backspaceView.setColorFilter(ta.getColor(0, tintColor))

            pageLayout.setBackgroundColor(ta.getColor(1, ContextCompat.getColor(context, R.color.grey_100)))

            pageTabs.setSelectedTabIndicatorColor(tintColor)

            ta.recycle()
        }
    }

    // Passes the picked emoji text on to the input fragment
    override fun insertText(text: String) {
        emojiCategoriesFragment?.appendText(text)
    }

    /**
     * Only logs the new state; activation changes nothing else here.
     */
    override fun setActive(isActive: Boolean) {
        Log.d(EmojiPagerFragment::class.java.simpleName, "isActive: $isActive")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.keyboard_pager, container, false)
        pageTabs = view.findViewById(R.id.page_tabs)
        pageLayout = view.findViewById(R.id.page_layout)
        viewPager = view.findViewById(R.id.view_pager)
        backspaceView = view.findViewById(R.id.backspace)
        // The lateinit views are assigned before setupPager runs, because it reads all of them and
        // would throw if called earlier.
        backspaceView.setOnClickListener { itemView -> onBackspaceClick(itemView) }
        setupPager()
        return view
    }
}
