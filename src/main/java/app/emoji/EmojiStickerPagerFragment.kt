/*
 * Hosts a keyboard panel that pairs a tab strip with a ViewPager2 of emoji, template and sticker
 * pages, keeping the tab index and the page index in step in both directions. Sticker packs are
 * fetched off the main thread in onStart, filtered against hidden pack ids, stored in two lists,
 * and then the tabs are rebuilt. The pager adapter reads those same lists for its page count, page
 * ids and page content, so the lists must be replaced before setupTabs runs. The last tab, the
 * recipient sex and the no-stickers flag come from arguments or saved state.
 */
package app.emoji

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.ShopStickersActivity
import com.alsarex.kontakt.model.KStickersPack
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.quavito.flexinput.fragment.FlexInputFragment
import com.vk.sdk.api.model.VKList
import api.APIManager
import app.kontakt.extensions.getHiddenStickerPackIds
import app.kontakt.extensions.getSelectedColor
import app.sticker.repo.StickersRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import callbacks.TextListener
import callbacks.MediaListener
import upload.UploadListener
import keyboard.AttachmentPanelFragment
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

/**
 * In sticker mode the layout is tab or page 0 for the shop, 1 for templates, 2 for emoji, 3 for
 * the recent sticker page, and then one page per pack in recentStickers followed by one per pack
 * in stickers. With 2 recent and 3 other packs that gives 9 pages, with pack pages at positions 4
 * to 8.
 */
class EmojiStickerPagerFragment : Fragment(), AttachmentPanelFragment {
    /**
     * These three weak listener references are handed to the child pages when the adapter creates
     * them, so they must be set before the pages are built.
     */
    var sendListener: WeakReference<MediaListener>? = null
    var stickerListener: WeakReference<UploadListener>? = null
    var packListener: WeakReference<TextListener>? = null
    var flexInput: FlexInputFragment? = null
    private lateinit var pageTabs: TabLayout
    private lateinit var viewPager: ViewPager2
    private var pagerAdapter: StickerPagerAdapter? = null
    private var stickers: VKList<KStickersPack> = VKList()
    private var recentStickers: VKList<KStickersPack> = VKList()
    private var recipientSex = "both"
    /**
     * Starts at 2, the emoji tab, and is saved and restored so the panel reopens on the last tab
     * the user chose.
     */
    private var lastTabPosition = 2
    private var withoutStickers = false
    private var currentPage = 0
    private var loadJob: Job? = null
    /**
     * Turns tab taps into page changes. Tab 0 never shows a page: it opens the sticker shop and
     * moves the selection back to the emoji tab.
     */
    private val tabListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            val position = tab.position
            if (position == 0) {
                activity?.apply {
                    startActivity(
                        Intent(this, ShopStickersActivity::class.java)
                    )
                    pageTabs.getTabAt(2)?.select()
                }
            } else if (viewPager.currentItem != position) {
                // In no-stickers mode the emoji page sits at page 0 while its tab stays at index
                // 2, so that tab is mapped back to page 0.
                if (withoutStickers && position == 2) {
                    viewPager.currentItem = 0
                } else {
                    viewPager.currentItem = position
                }
                currentPage = position
                lastTabPosition = position
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
        }

        override fun onTabReselected(tab: TabLayout.Tab) {
        }
    }
    /**
     * Mirrors swipes back onto the tab strip, and the resulting tab selection reaches tabListener.
     * The early return skips page 0 while currentPage is still 0, so that case never selects the
     * shop tab.
     */
    private val pageListener: ViewPager2.OnPageChangeCallback =
        object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                if (position == 0 && currentPage == 0)
                    return
                // In the no-stickers mode, page 0 belongs to tab 2.
                pageTabs.getTabAt(if (withoutStickers && position == 0) 2 else position)?.select()
            }
        }

    /**
     * Selected tabs take the user's accent colour and all other states take the theme's
     * unactiveIconColor, falling back to grey_700. With no context an empty colour list is
     * returned.
     */
    private fun getTabIconColors(): ColorStateList {
        context?.let { ctx ->
            val ta =
                ctx.theme.obtainStyledAttributes(intArrayOf(R.attr.unactiveIconColor))
            val accent = ctx.getSelectedColor()
            val colors = ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf()
                ),
                intArrayOf(
                    accent,
                    ta.getColor(0, ContextCompat.getColor(ctx, R.color.grey_700))
                )
            )
            // The TypedArray is recycled only after its colour has been read into the list.
            ta.recycle()
            return colors
        }
        return ColorStateList(
            arrayOf(), intArrayOf()
        )
    }

    /**
     * Counts the fixed pages before the first pack page. That is 3 in sticker mode, which includes
     * the recent page, and 2 without stickers, so pack pages begin at offset + 1.
     */
    private fun computeTabOffset(): Int {
        return if (withoutStickers) 2 else 3
    }

    /**
     * Rebuilds every tab from the current lists. This runs after each load and directly in onStart
     * when stickers are off.
     */
    private fun setupTabs() {
        pageTabs.removeAllTabs()
        // The listener is detached during the rebuild, so adding the emoji tab as selected does
        // not move the pager or open the shop.
        pageTabs.removeOnTabSelectedListener(tabListener)
        // The isAdded check keeps a detached fragment from building an adapter. An existing
        // adapter is only told that its data changed.
        if (pagerAdapter == null && isAdded) {
            pagerAdapter = StickerPagerAdapter(this)
            viewPager.adapter = pagerAdapter
        }
        pagerAdapter?.notifyDataSetChanged()
        addTabIcons()
        pageTabs.addOnTabSelectedListener(tabListener)
        // Unregistering first keeps repeated rebuilds from registering pageListener more than
        // once.
        viewPager.unregisterOnPageChangeCallback(pageListener)
        viewPager.registerOnPageChangeCallback(pageListener)
        pageTabs.getTabAt(lastTabPosition)?.select()
        val defIconWidth = pageTabs.getTabAt(0)?.icon?.intrinsicWidth
            ?: pageTabs.getTabAt(0)?.icon?.minimumWidth ?: 40
        // Scrolls the strip roughly to the restored tab. For example, a 40 px icon and
        // lastTabPosition 2 give a scrollX of 40 * 2 * 1.5 = 120.
        pageTabs.scrollX = (defIconWidth * lastTabPosition * 1.5f).toInt()
        context?.let { ctx ->
            val ta =
                ctx.theme.obtainStyledAttributes(intArrayOf(R.attr.cardItemBackgroundColor))
            val bg = ta.getColor(
                0,
                ContextCompat.getColor(
                    ctx,
                    R.color.grey_700
                )
            )
            val activeColor = ctx.getSelectedColor()
            pageTabs.setBackgroundColor(bg)
            pageTabs.setSelectedTabIndicatorColor(activeColor)
            ta.recycle()
        }
    }

    /**
     * Glide is bound to this fragment, so the icon request follows the fragment's lifecycle.
     */
    private fun loadTabIcon(view: ImageView, url: String?) {
        Glide.with(this)
            .load(url)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(view)
    }

    /**
     * Runs on the IO coroutine started by loadStickers. Its packs replace the stickers list only
     * when the result is non-empty, so an empty result keeps the previous list. The tabs are
     * rebuilt on the main thread in every case.
     */
    private suspend fun loadKontactStickers() {
        context?.let { ctx ->
            val packs = getApi().loadKStickerPacks(ctx)
            if (packs.isNotEmpty()) {
                withContext(Dispatchers.Main) { filterStickers(packs, false) }
            }
        }
        withContext(Dispatchers.Main) {
            setupTabs()
        }
    }

    /**
     * Loads the user's VK packs into recentStickers and then the app's own packs into stickers, in
     * that order, on one IO coroutine. The job is kept so that onStop can cancel it.
     */
    private fun loadStickers() {
        loadJob = CoroutineScope(Dispatchers.IO).launch {
            if (context != null) {
                // Get VK stickers
                val vk = getApi().loadOwnedVkStickerPacks(APIManager.getUserId())
                if (vk.isEmpty()) {
                    Log.d("EmojiStickerPFragment", "failed to load stickers")
                }
                // The list is filtered and stored even when it is empty, which clears any recent
                // packs that were shown before.
                withContext(Dispatchers.Main) { filterStickers(vk, true) }
            }
            loadKontactStickers()
        }
    }

    /**
     * Drops every pack whose packId is in the hidden-id list for that group, recent or not. It
     * then replaces the matching list with a new filtered list, after clearing the old one.
     */
    private fun filterStickers(vk: VKList<KStickersPack>, isRecent: Boolean) {
        val hidden = context?.getHiddenStickerPackIds(isRecent) ?: emptyList()
        val filtered = VKList(vk.filter { !hidden.contains(it.packId) })
        if (isRecent) {
            recentStickers.clear()
            recentStickers = filtered
        } else {
            stickers.clear()
            stickers = filtered
        }
    }

    /**
     * Adds or updates the three fixed icon tabs first, so their indices match pages 0 to 2. In
     * sticker mode it then adds the recent tab at 3, the recent packs starting at index 4, and the
     * other packs after them.
     */
    private fun addTabIcons() {
        context?.let { ctx ->
            val colors = getTabIconColors()
            val keyIcons = arrayOf(
                R.drawable.outline_store_24,
                R.drawable.outline_message_white_24,
                R.drawable.ic_smile_24dp
            )
            for ((ind, ic) in listOf(*keyIcons).withIndex()) {
                tintTabIcon(colors, ind, ic)
            }
            if (!withoutStickers) {
                // Recent stickers tab
                tintTabIcon(colors, 3, R.drawable.outline_access_time_24)

                // Sticker pack tabs
                for (i in recentStickers.indices) {
                    addStickerTab(
                        ctx,
                        computeTabOffset() + 1 + i,
                        recentStickers[i].iconUri
                    )
                }
                for (i in stickers.indices) {
                    addStickerTab(
                        ctx,
                        computeTabOffset() + 1 + recentStickers.size + i,
                        stickers[i].iconUri
                    )
                }
            }
        }
    }

    /**
     * Reuses an existing tab at the index or appends a new one. Index 2 is appended as selected,
     * which makes emoji the default. Because tabs are appended, the indices must be passed in
     * ascending order.
     */
    private fun tintTabIcon(colors: ColorStateList, index: Int, ic: Int) {
        val tab = pageTabs.getTabAt(index) ?: pageTabs.newTab()
        val iconTab = tab.setIcon(ic)
        if (pageTabs.getTabAt(index) == null) {
            if (index == 2)
                pageTabs.addTab(iconTab, true)
            else
                pageTabs.addTab(iconTab)
        }
        val icon = iconTab.icon ?: return
        DrawableCompat.setTintList(DrawableCompat.wrap(icon), colors)
    }

    /**
     * Pack tabs show the pack icon in a custom view, loaded from the given uri, instead of a
     * tinted drawable.
     */
    private fun addStickerTab(ctx: Context, position: Int, uri: String?) {
        val tab = pageTabs.getTabAt(position) ?: pageTabs.newTab()
        if (pageTabs.getTabAt(position) == null) {
            pageTabs.addTab(tab)
        }
        val img = LayoutInflater.from(ctx).inflate(R.layout.tab_icon_view, null) as FrameLayout
        val imgView = img.findViewById<ImageView>(R.id.image)
        loadTabIcon(imgView, uri)
        tab.customView = img
    }

    /**
     * In sticker mode the tabs are built only once loading has finished. Without stickers there is
     * nothing to load, so they are built at once.
     */
    override fun onStart() {
        super.onStart()
        if (!withoutStickers)
            loadStickers()
        else
            setupTabs()
    }

    override fun onStop() {
        loadJob?.cancel()
        super.onStop()
    }

    /**
     * The saved-state keys differ from the argument keys. Both sets are read back in onCreate and
     * onCreateView.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("recipientSex", recipientSex)
        outState.putInt("lastTabPosition", lastTabPosition)
        outState.putBoolean("without_stickers", withoutStickers)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        pagerAdapter = StickerPagerAdapter(this)
        viewPager.adapter = pagerAdapter
        pagerAdapter?.createFragment(lastTabPosition)
        pagerAdapter?.notifyDataSetChanged()
    }

    /**
     * Only logs the change in active state; nothing else in the panel depends on it.
     */
    override fun setActive(isActive: Boolean) {
        Log.d("EmojiStickerPagFr", "isActive: $isActive")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The instance is retained across configuration changes, so the lists and the pager
        // adapter survive them.
        retainInstance = true
        // Arguments are read first and saved state second, so a restored value overrides the one
        // passed in.
        arguments?.apply {
            if (containsKey("recipient_sex")) {
                recipientSex = getString("recipient_sex", recipientSex)
            }
            if (containsKey("is_without_stickers")) {
                withoutStickers = getBoolean("is_without_stickers", withoutStickers)
            }
        }

        savedInstanceState?.apply {
            if (containsKey("recipientSex")) {
                recipientSex = getString("recipientSex") ?: recipientSex
            }
            if (containsKey("lastTabPosition")) {
                lastTabPosition = getInt("lastTabPosition", lastTabPosition)
            }
            if (containsKey("without_stickers")) {
                withoutStickers = getBoolean("without_stickers", withoutStickers)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.main_keyboard_pager, container, false)

        viewPager = view.findViewById(R.id.keyboard_view_pager)
        pageTabs = view.findViewById(R.id.keyboard_page_tabs)

        // This repeats the reads done in onCreate, so the view is set up from the same argument
        // and saved-state values.
        arguments?.apply {
            if (containsKey("recipient_sex")) {
                recipientSex = getString("recipient_sex", recipientSex)
            }
            if (containsKey("is_without_stickers")) {
                withoutStickers = getBoolean("is_without_stickers", withoutStickers)
            }
        }

        savedInstanceState?.apply {
            if (containsKey("recipientSex")) {
                recipientSex = getString("recipientSex", recipientSex)
            }
            if (containsKey("lastTabPosition")) {
                lastTabPosition = getInt("lastTabPosition", lastTabPosition)
            }
            if (containsKey("without_stickers")) {
                withoutStickers = getBoolean("without_stickers", withoutStickers)
            }
        }
        return view
    }

    inner class StickerPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        /**
         * Counts the fixed pages, both pack lists and one more page. In sticker mode with 2 recent
         * and 3 other packs that is 3 + 2 + 3 + 1 = 9. Without stickers and with empty lists it is
         * 2 + 0 + 0 + 1 = 3.
         */
        override fun getItemCount(): Int = computeTabOffset() + recentStickers.size + stickers.size + 1

        /**
         * Fixed pages keep their position as id, a pack page takes its pack's, so when the lists
         * change a page whose pack moved or went is built again for the pack now at its position.
         */
        override fun getItemId(position: Int): Long {
            val index = position - computeTabOffset() - 1
            return when {
                index < 0 -> position.toLong()
                // Recent and other packs get different high offsets, so the same packId in both
                // lists still yields two distinct ids. A recent pack with packId 7 gets
                // 4294967303.
                index < recentStickers.size -> (1L shl 32) + recentStickers[index].packId
                else -> (2L shl 32) + stickers[index - recentStickers.size].packId
            }
        }

        /**
         * Because getItemId is overridden, the adapter has to answer containsItem the same way.
         * This scans every current position, so an id whose pack has gone is reported as absent.
         */
        override fun containsItem(itemId: Long): Boolean = (0 until itemCount).any { getItemId(it) == itemId }
        override fun createFragment(position: Int): Fragment {
            return when (position) {
                1 -> {
                    val bundle = Bundle()
                    bundle.putString("recipientSex", recipientSex)
                    val fragment = TemplatesPagerFragment()
                    fragment.setListener(packListener)
                    fragment.arguments = bundle
                    fragment
                }
                // The emoji page receives flexInput. Every position not matched below also gets an
                // emoji page, including page 0 and the no-stickers layout.
                2 -> {
                    EmojiPagerFragment(flexInput)
                }
                // The fixed recent-stickers page has no pack attached; it is marked only by the
                // is_recent flag.
                3 -> {
                    val bundle = Bundle()
                    bundle.putBoolean("StickersPackFragment.is_recent", true)
                    val fragment = StickersPackFragment()
                    fragment.setStickerClickListener(sendListener)
                    fragment.setPurchaseListener(stickerListener)
                    fragment.arguments = bundle
                    fragment
                }
                in (computeTabOffset() + 1)..(computeTabOffset() + recentStickers.size) -> {
                    val bundle = Bundle()
                    bundle.putParcelable(
                        "StickersPackFragment.stickers_pack",
                        recentStickers[position - computeTabOffset() - 1]
                    )
                    val fragment = StickersPackFragment()
                    fragment.setStickerClickListener(sendListener)
                    fragment.setPurchaseListener(stickerListener)
                    fragment.arguments = bundle
                    fragment
                }
                in (computeTabOffset() + 1 + recentStickers.size)..(computeTabOffset() + recentStickers.size + stickers.size) -> {
                    val bundle = Bundle()
                    bundle.putParcelable(
                        "StickersPackFragment.stickers_pack",
                        stickers[position - (computeTabOffset() + recentStickers.size) - 1]
                    )
                    val fragment = StickersPackFragment()
                    fragment.setStickerClickListener(sendListener)
                    fragment.setPurchaseListener(stickerListener)
                    fragment.arguments = bundle
                    fragment
                }
                else -> {
                    EmojiPagerFragment(flexInput)
                }
            }
        }
    }

    companion object {
        /**
         * The lazy repository is created on the first getApi call and is then shared by every
         * instance of this fragment.
         */
        private val api: Lazy<StickersRepo> = lazy {
            StickersRepo()
        }
        fun getApi(): StickersRepo = api.value
    }
}
