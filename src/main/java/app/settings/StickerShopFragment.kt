/*
 * Runs a sticker store screen with a toolbar, a tab strip over a pager of two shop pages, and a
 * banner pager with one page per featured pack. onCreateView binds the views, makes the toolbar
 * the action bar and builds the shop adapter. onStickersLoaded builds a new banner adapter from
 * the loaded packs and records featured packs in StickerCache. Across a save and restore, the
 * banner pages are emptied and then rebuilt from that cache. onResume refills the banners from the
 * last loaded list if they are empty.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentStatePagerAdapter
import app.data.StickerCache
import ui.callback.RefreshListener
import ui.callback.StickersLoadListener
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.KStickersPack
import com.vk.sdk.api.model.VKList
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.getToolbarColor
import app.shop.BannerFragment
import app.shop.ShopAdditionalStickersFragment
import app.shop.ShopStickersFragment

class StickerShopFragment : androidx.fragment.app.Fragment(), RefreshListener, StickersLoadListener {

    /**
     * These views are bound in onCreateView, and onResume, onRefresh, onStickersLoaded and
     * onHiddenChanged use them, so those methods must not run before it.
     */
    private lateinit var tabLayout: com.google.android.material.tabs.TabLayout
    private lateinit var viewPager: androidx.viewpager.widget.ViewPager
    private lateinit var bannerViewPager: androidx.viewpager.widget.ViewPager
    private lateinit var toolbar: androidx.appcompat.widget.Toolbar
    private lateinit var appBarLayout: com.google.android.material.appbar.AppBarLayout

    /**
     * Null until the first onStickersLoaded, which replaces it with a new adapter on every call.
     */
    private var bannerPagerAdapter: StickerPagerAdapter? = null
    /**
     * The last list given to onStickersLoaded, kept so onResume can rebuild emptied banners.
     */
    private var stickerPacks: VKList<KStickersPack>? = null

    /**
     * Built only while null, so the same shop pages are reused when the view is recreated on this
     * fragment instance.
     */
    private var shopPagerAdapter: StickerShopFragment.StickerPagerAdapter? = null

    override fun onResume() {
        super.onResume()
        context?.let {
            val color = it.getToolbarColor()
            toolbar.setBackgroundColor(color)
            tabLayout.setBackgroundColor(color)
        }
        // A count of 0 follows the clear in onSaveInstanceState; a null adapter compares unequal
        // to 0, so nothing runs before the first load.
        if (bannerPagerAdapter?.count == 0) stickerPacks?.let { onStickersLoaded(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Drops every banner page; when state is restored, onViewStateRestored refills them from StickerCache.
        bannerPagerAdapter?.clear()
        bannerPagerAdapter?.notifyDataSetChanged()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // A null bundle means a fresh start, and the banners then wait for the listener callback.
        savedInstanceState?.let {
            val results = VKList<KStickersPack>()
            StickerCache.getStickerOrder().forEach {
                results.add(StickerCache.getStickerPacks().get(it))
            }
            onStickersLoaded(results)
        }
    }

    override fun onRefresh() {
        appBarLayout.setExpanded(true)

        // instantiateItem returns the page fragment at the current position, creating it if
        // needed; only pages that implement RefreshListener are refreshed.
        val current = shopPagerAdapter?.instantiateItem(viewPager, viewPager.currentItem)
        if (current is RefreshListener) current.onRefresh()
    }

    override fun onStickersLoaded(stickersPacks: VKList<KStickersPack>) {
        // Returns before touching any state when isAdded is false.
        if (!isAdded) return
        this.stickerPacks = stickersPacks

        bannerPagerAdapter = StickerPagerAdapter(childFragmentManager)
        // i counts every pack, featured or not, and is compared before it is incremented, so
        // indexes 0 to 80 are handled: at i = 80 the test fails and the pack is used, and at i =
        // 81 the loop breaks.
        var i = 0
        for (pack in stickersPacks) {
            if (i++ > 80) {
                break
            }
            if (pack.isFeatured) {
                // Only featured packs are cached and get a banner page, and onViewStateRestored reads this cache
                // back.
                StickerCache.getStickerPacks().put(pack.packId, pack)
                // The map entry is overwritten by the newest pack, but the id enters the order
                // list only once, so repeated loads keep the first position.
                if (!StickerCache.getStickerOrder().contains(pack.packId))
                    StickerCache.getStickerOrder().add(pack.packId)

                val bundle = Bundle()
                bundle.putInt("BannerFragment.pack_id", pack.packId)

                val bannerFragment = BannerFragment()
                bannerFragment.setArguments(bundle)

                // A null title becomes an empty string, so titles stays the same length as
                // fragments.
                bannerPagerAdapter?.addFragment(bannerFragment, pack.title ?: "")
            }
        }

        val displayMetrics = context?.resources?.displayMetrics
        // Falls back to 100 px when context or its metrics are null.
        val width = displayMetrics?.widthPixels ?: 100
        // Keeps a 608:1080 height to width ratio: a width of 1080 px gives 608, 720 px gives 405,
        // and the 100 px fallback gives 56.
        val bannerHeight = (width * 608.0 / 1080.0).toInt()
        bannerViewPager.layoutParams.height = bannerHeight

        bannerViewPager.adapter = bannerPagerAdapter
        bannerPagerAdapter?.notifyDataSetChanged()
        // Every banner page is kept alive offscreen.
        bannerViewPager.offscreenPageLimit = bannerPagerAdapter?.count ?: 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_shop_stickers, container, false)
        tabLayout = view.findViewById(R.id.tabs)
        viewPager = view.findViewById(R.id.viewpager)
        bannerViewPager = view.findViewById(R.id.viewpager_banner)
        toolbar = view.findViewById(R.id.toolbar)
        appBarLayout = view.findViewById(R.id.appBarLayout)

        setHasOptionsMenu(true)

        // With the toolbar as the action bar, the up arrow sends android.R.id.home to
        // onOptionsItemSelected.
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
            (activity as AppCompatActivity).supportActionBar?.setDisplayShowHomeEnabled(true)
            (activity as AppCompatActivity).supportActionBar?.setTitle((activity as AppCompatActivity).getString(com.alsarex.kontakt.R.string.stickers_store))
        }

        // The first color is getSelectedColor; onResume and onHiddenChanged later apply getToolbarColor instead.
        context?.let {
            val color = it.getSelectedColor()
            toolbar.setBackgroundColor(color)
            tabLayout.setBackgroundColor(color)
        }

        // Pages are added in order, so tab 0 is the general shop and tab 1 the additional one.
        if (shopPagerAdapter == null) {
            shopPagerAdapter = StickerPagerAdapter(childFragmentManager)
            val generalFragment = ShopStickersFragment()
            val additionalFragment = ShopAdditionalStickersFragment()
            shopPagerAdapter?.addFragment(generalFragment, getString(R.string.shop_general))
            shopPagerAdapter?.addFragment(additionalFragment, getString(R.string.shop_additional))
        }
        viewPager.adapter = shopPagerAdapter
        viewPager.offscreenPageLimit = shopPagerAdapter?.count ?: 0
        // Tab labels come from getPageTitle.
        tabLayout.setupWithViewPager(viewPager)

        return view
    }

    /**
     * The framework passes the hidden flag here, so the branch runs when the fragment is shown
     * again: it takes back the action bar and applies the toolbar color.
     */
    override fun onHiddenChanged(isVisibleToUser: Boolean) {
        super.onHiddenChanged(isVisibleToUser)
        if (!isVisibleToUser) {
            if (activity is AppCompatActivity) {
                (activity as AppCompatActivity).setSupportActionBar(toolbar)
            }

            context?.let {
                val color = it.getToolbarColor()
                toolbar.setBackgroundColor(color)
                tabLayout.setBackgroundColor(color)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home is consumed here and never reaches super.onOptionsItemSelected.
        if (item.itemId == android.R.id.home) {
            // Up goes through onSupportNavigateUp on an AppCompatActivity and otherwise finishes
            // the activity.
            if (activity is AppCompatActivity) {
                (activity as AppCompatActivity).onSupportNavigateUp()
            } else {
                activity?.finish()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Holds pages and titles in two parallel lists indexed by position; getItem hands back the
     * stored instance rather than creating one.
     */
    inner class StickerPagerAdapter(private val fragmentManager: androidx.fragment.app.FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {
        private val fragments: ArrayList<androidx.fragment.app.Fragment> = ArrayList()
        private val titles: ArrayList<String> = ArrayList()

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            // A position outside the added pages throws IndexOutOfBoundsException.
            return titles[position]
        }

        override fun getItem(position: Int): androidx.fragment.app.Fragment {
            return fragments[position]
        }

        fun addFragment(fragment: androidx.fragment.app.Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }

        /**
         * The caller must call notifyDataSetChanged after this, as onSaveInstanceState does.
         */
        fun clear() {
            fragments.clear()
            titles.clear()
        }
    }

    companion object
}
