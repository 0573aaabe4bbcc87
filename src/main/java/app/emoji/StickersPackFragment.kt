/*
 * Shows one sticker pack, or the user's recent stickers, as a grid with a header row, for use
 * inside a FlexInputFragment. The pack and the recent flag come from arguments or saved state;
 * onCreateView binds the views and then setupGrid sizes the grid, builds or reuses the adapter and
 * fills it, loading pack stickers on an IO coroutine when the pack arrives empty. Lifecycle
 * callbacks and EventBus events refresh the adapter's paid-pack list and purchase flag and, in
 * recent mode, re-query the sticker list from the repository. StickersAdapter owns one sticker
 * list that the fragment clears, refills and then notifies, and sticker taps reach the listener
 * through weak references.
 */
package app.emoji

import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.RewardActivity
import app.glide.BlurTransformation
import app.kontakt.extensions.addPaidStickerPack
import app.kontakt.extensions.getPaidStickerPacks
import app.sticker.repo.StickersRepo
import ui.callback.StickersPackListener
import api.APIManager
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.events.OnRewardedStickerPackEvent
import com.alsarex.kontakt.events.PurchasesUpdateEvent
import com.alsarex.kontakt.events.UpdateRecentStickersEvent
import com.alsarex.kontakt.model.KSticker
import com.alsarex.kontakt.model.KStickersPack
import com.alsarex.kontakt.ui.view.StickerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.quavito.flexinput.fragment.FlexInputFragment
import billing.FeatureFlags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import callbacks.MediaListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import upload.UploadListener
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * The instance is retained across configuration changes (see onCreate), so its adapter and fields
 * outlive each rebuilt view.
 */
class StickersPackFragment: Fragment() {

    /**
     * Both listener references reach the adapter only when setupGrid first creates it, so
     * setStickerClickListener and setPurchaseListener must be called before the view is created;
     * later calls do not change an existing adapter.
     */
    private var stickerClickListenerRef: WeakReference<MediaListener>? = null
    private var purchaseListenerRef: WeakReference<UploadListener>? = null
    private var adapter: StickersAdapter? = null
    private var flexInputFragment: FlexInputFragment? = null
    private lateinit var grid: RecyclerView
    private lateinit var backgroundView: AppCompatImageView
    /**
     * True for the recent-stickers tab; the list then comes from the repository by user id instead
     * of from the pack.
     */
    private var isRecent: Boolean = false
    /**
     * Empty default pack, kept when neither arguments nor saved state supply one.
     */
    private var stickersPack: KStickersPack = KStickersPack()
    /**
     * One repository per fragment instance, created on first use, while AppModule builds a new one
     * on every call.
     */
    private val stickerApiLazy: StickersRepo by lazy { AppModule.provideStickersRepo() }
    /**
     * Header add-button clicks reach onBuyStickers through this listener, which setupGrid hands to
     * the adapter.
     */
    private var buyListener: StickersPackListener? = StickersPackListener { view, pack ->
        onBuyStickers(view, pack)
    }

    /**
     * Columns that fit across the screen: each cell is the item size plus a margin on both sides,
     * and the quotient is truncated. For example 1080 px with an 80 px item and 10 px margin gives
     * 1080 / 100 = 10.8, so 10 columns.
     */
    private fun calculateSpanCount(resources: Resources): Int {
        val dm = resources.displayMetrics
        val itemSize = resources.getDimension(R.dimen.sticker_grid_item_size)
        val itemMargin = resources.getDimension(R.dimen.sticker_grid_item_margin)
        return (dm.widthPixels / (itemSize + itemMargin + itemMargin)).toInt()
    }

    /**
     * Width left for each sticker once both margins of every column are taken out. With the
     * numbers above, (1080 - 10 * 20) / 10 = 88 px, which setupGrid passes to the adapter as the
     * sticker size.
     */
    private fun calculateItemSpacing(spanCount: Int, resources: Resources): Int {
        val dm = resources.displayMetrics
        val itemMargin = resources.getDimension(R.dimen.sticker_grid_item_margin)
        return ((dm.widthPixels - spanCount * (itemMargin + itemMargin)) / spanCount).toInt()
    }

    private fun getStickerApi(): StickersRepo {
        return stickerApiLazy
    }

    /**
     * Needs grid and backgroundView assigned first, which onCreateView does before calling it. The
     * pack and recent flag are read from arguments again here, so argument values win over
     * restored ones.
     */
    private fun setupGrid() {
        arguments?.let {
            if (it.containsKey(ARG_PACK)) {
                stickersPack = it.getParcelable(ARG_PACK) ?: stickersPack
            }
            if (it.containsKey(ARG_RECENT)) {
                isRecent = it.getBoolean(ARG_RECENT, isRecent)
            }
        }

        val spanCount = calculateSpanCount(getResources())
        val stickerSize = calculateItemSpacing(spanCount, getResources())
        val context = getContext()
        val layoutManager = GridLayoutManager(context, spanCount)
        layoutManager.spanSizeLookup = StickerSpanSizeLookup(spanCount)
        grid.layoutManager = layoutManager
        // Because the instance is retained, the adapter is created once and later only
        // reconfigured and attached to each new grid.
        if (adapter == null) {
            adapter = StickersAdapter(Glide.with(this), stickerClickListenerRef, purchaseListenerRef)
        }
        // Ids of packs the user has paid for; with no context the list is empty, so no pack counts
        // as paid.
        adapter?.setPaidPacks(context?.getPaidStickerPacks() ?: arrayListOf())
        // canBuy is true only for non-VK packs while the premium flag is set, and the header hides
        // its add button whenever it is true.
        adapter?.setCanBuy(!stickersPack.isVk && FeatureFlags.isPremium())
        adapter?.setRecent(isRecent)
        adapter?.setStickerSize(stickerSize)
        adapter?.setBuyListener(buyListener)
        grid.adapter = adapter
        adapter?.setFlexInputFragment(flexInputFragment)
        if (isRecent) {
            // The recent list is queried synchronously on the calling thread and replaces the
            // pack's array; the adapter keeps its own list, so that list is cleared and refilled
            // from it.
            stickersPack.stickersArray = getStickerApi().queryStickers(APIManager.getUserId())
            adapter?.getStickers()?.clear()
            adapter?.getStickers()?.addAll(stickersPack.stickersArray)
            adapter?.setRecent(isRecent)
            adapter?.notifyDataSetChanged()

                context?.let {
                    var attrs = intArrayOf(
                        R.attr.mainBackgroundColor
                    )
                    // Index 0 is the only attribute in the array, with grey_100 as fallback;
                    // recycle must come after the read.
                    var ta = it.theme.obtainStyledAttributes(attrs)
                    var backgroundColor = ta.getColor(0, ContextCompat.getColor(it, R.color.grey_100))
                    backgroundView.setBackgroundColor(backgroundColor)
                    ta.recycle()
                }
        } else {
            // In a fresh adapter no pack is set until the load finishes, so the header row stays
            // unbound until then.
            if (stickersPack.stickersArray.size == 0) {
                context?.let {
                    // The pack has no stickers yet, so they are loaded off the main thread. The
                    // adapter's list is changed and notified back on Main, where RecyclerView
                    // reads it.
                    CoroutineScope(Dispatchers.IO).launch {
                        val stickersArray = getStickerApi().loadKStickers(it, stickersPack.packId)
                        withContext(Dispatchers.Main) {
                            stickersPack.stickersArray = stickersArray
                            adapter?.getStickers()?.clear()
                            adapter?.getStickers()?.addAll(stickersArray)
                            adapter?.setStickersPack(stickersPack)
                            adapter?.notifyDataSetChanged()
                        }
                    }
                }
            } else {
                // The pack already carries stickers, from arguments or restored state, so they are
                // shown without loading.
                adapter?.getStickers()?.clear()
                adapter?.getStickers()?.addAll(stickersPack.stickersArray)
                adapter?.setStickersPack(stickersPack)
                adapter?.notifyDataSetChanged()
            }

            // A background image is loaded blurred into backgroundView; otherwise the theme's
            // under-card color is used, with grey_100 as fallback.
            if (!stickersPack.backgroundUri.isNullOrEmpty()) {
                Glide
                    .with(this)
                    .load(stickersPack.backgroundUri)
                    .transform(BlurTransformation(2))
                    .into(backgroundView)
            } else {
                context?.let {
                    var attrs = intArrayOf(
                        R.attr.underCardBackgroundColor
                    )
                    var ta = it.theme.obtainStyledAttributes(attrs)
                    var backgroundColor = ta.getColor(0, ContextCompat.getColor(it, R.color.grey_100))
                    backgroundView.setBackgroundColor(backgroundColor)
                    ta.recycle()
                }
            }
        }
    }

    private fun onBuyStickers(view: View, pack: KStickersPack) {
        // VK packs are only logged. All other packs go to the App, and if activity is not a
        // RewardActivity, null is passed as the activity.
        if (pack.isVk) {
            Log.d(TAG, "call buyStickers on VK items!")
        } else {
            ((this.activity?.application) as? App)?.showStickersPack(pack, this.activity as? RewardActivity)
        }
    }

    /**
     * The refresh runs only when the fragment becomes visible and already has a view. It reloads
     * paid packs and canBuy, re-queries the recent list in recent mode, and then redraws every
     * item.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && getView() != null) {
            adapter?.setPaidPacks(getContext()?.getPaidStickerPacks() ?: arrayListOf())
            adapter?.setCanBuy(!stickersPack.isVk && FeatureFlags.isPremium())
            if (isRecent) {
                stickersPack.stickersArray = getStickerApi().queryStickers(APIManager.getUserId())
                adapter?.getStickers()?.clear()
                adapter?.getStickers()?.addAll(stickersPack.stickersArray)
                adapter?.setRecent(isRecent)
            }
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Same refresh as setUserVisibleHint, done on every resume without the visibility check, so
     * purchases made elsewhere show up when the user returns.
     */
    override fun onResume() {
        super.onResume()
        adapter?.setPaidPacks(getContext()?.getPaidStickerPacks() ?: arrayListOf())
        adapter?.setCanBuy(!stickersPack.isVk && FeatureFlags.isPremium())
        if (isRecent) {
            stickersPack.stickersArray = getStickerApi().queryStickers(APIManager.getUserId())
            adapter?.getStickers()?.clear()
            adapter?.getStickers()?.addAll(stickersPack.stickersArray)
            adapter?.setRecent(isRecent)
        }
        adapter?.notifyDataSetChanged()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These are written under the same keys that onCreate, onCreateView and setupGrid read
        // back. A restored pack that already has stickers then skips the load.
        outState.putParcelable(ARG_PACK, stickersPack)
        outState.putBoolean(ARG_RECENT, isRecent)
    }

    /**
     * Registration here must stay paired with the unregister in onStop, because EventBus throws if
     * the same subscriber registers twice.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    /**
     * After this no events reach the fragment, so the handlers below only run between onStart and
     * onStop.
     */
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Gives the adapter a RequestManager for this fragment; holders created after this use it,
     * while holders already built keep the one they got at creation.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        adapter?.setGlide(Glide.with(this))
    }

    fun setStickerClickListener(stickerClickListener: WeakReference<MediaListener>?) {
        stickerClickListenerRef = stickerClickListener
    }

    fun setPurchaseListener(purchaseListener: WeakReference<UploadListener>?) {
        purchaseListenerRef = purchaseListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining keeps the adapter and loaded stickers across configuration changes; only the
        // view is rebuilt.
        setRetainInstance(true)
        (parentFragment as? FlexInputFragment)?.let {
            flexInputFragment = it
        }
        // Applies the pack and flag written by onSaveInstanceState before the arguments are read.
        savedInstanceState?.let {
            if (it.containsKey(ARG_PACK)) {
                stickersPack = it.getParcelable(ARG_PACK) ?: stickersPack
            }
            if (it.containsKey(ARG_RECENT)) {
                isRecent = it.getBoolean(ARG_RECENT, isRecent)
            }
        }
        // The bundle from arguments is read after savedInstanceState, so where both hold a key, arguments
        // wins. A missing key leaves the current value, and a null parcelable keeps the current
        // pack.
        arguments?.let {
            if (it.containsKey(ARG_PACK)) {
                stickersPack = it.getParcelable(ARG_PACK) ?: stickersPack
            }
            if (it.containsKey(ARG_RECENT)) {
                isRecent = it.getBoolean(ARG_RECENT, isRecent)
            }
        }
    }

    /**
     * Delivered on the main thread, and only acts while a context is present. It logs the
     * purchase, records the pack id as paid, reloads the paid list so the header hides the add
     * button for that pack, and shows a confirmation toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRewardedKStickersPack(event: OnRewardedStickerPackEvent) {
        val pack = event.pack
        getContext()?.let {
            APIManager.logEvent("PACK.PURCHASED", mapOf("kstickers_pack_id" to event.pack.packId.toString()))
            it.addPaidStickerPack(pack.packId)
            adapter?.setPaidPacks(it.getPaidStickerPacks())
            adapter?.setCanBuy(!stickersPack.isVk && FeatureFlags.isPremium())
            adapter?.notifyDataSetChanged()
            Toast.makeText(it, R.string.paid_successfully, Toast.LENGTH_SHORT).show()
            Log.e("StickersPack", "onRewardedKStickersPack" + pack.id)
        }
    }

    /**
     * No thread mode is given, so EventBus calls this on the posting thread. Only events with type
     * 2 are handled and all others are ignored; the refresh matches onResume.
     */
    @Subscribe
    fun onUpdatePurchases(event: PurchasesUpdateEvent) {
        if (event.type == 2) {
            adapter?.setPaidPacks(getContext()?.getPaidStickerPacks() ?: arrayListOf())
            adapter?.setCanBuy(!stickersPack.isVk && FeatureFlags.isPremium())
            if (isRecent) {
                stickersPack.stickersArray = getStickerApi().queryStickers(APIManager.getUserId())
                adapter?.getStickers()?.clear()
                adapter?.getStickers()?.addAll(stickersPack.stickersArray)
                adapter?.setRecent(isRecent)
            }
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Only the recent tab reacts, re-querying its list and redrawing; pack tabs ignore the event.
     */
    @Subscribe
    fun onUpdateRecentStickers(event: UpdateRecentStickersEvent) {
        if (isRecent) {
            stickersPack.stickersArray = getStickerApi().queryStickers(APIManager.getUserId())
            adapter?.getStickers()?.clear()
            adapter?.getStickers()?.addAll(stickersPack.stickersArray)
            adapter?.setRecent(isRecent)
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Saved state is applied first and arguments second, so arguments win, as in onCreate. The two
     * views are looked up before setupGrid because it reads both lateinit fields.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.keyboard_pack_fragment, container, false)
        grid = root.findViewById(R.id.recycler)
        backgroundView = root.findViewById(R.id.background)
        savedInstanceState?.let {
            if (it.containsKey(ARG_PACK)) {
                stickersPack = it.getParcelable(ARG_PACK) ?: stickersPack
            }
            if (it.containsKey(ARG_RECENT)) {
                isRecent = it.getBoolean(ARG_RECENT, isRecent)
            }
        }
        if (arguments != null) {
            (arguments as Bundle).let {
                if (it.containsKey(ARG_PACK)) {
                    stickersPack = it.getParcelable(ARG_PACK) ?: stickersPack
                }
                if (it.containsKey(ARG_RECENT)) {
                    isRecent = it.getBoolean(ARG_RECENT, isRecent)
                }
            }
        }
        setupGrid()
        return root
    }

    // The header row spans the whole grid width, stickers take one cell each
    private class StickerSpanSizeLookup(val spanCount: Int): GridLayoutManager.SpanSizeLookup() {
        /**
         * Position 0 takes every column, so stickers start on the second row; with 10 columns the
         * header uses all 10 spans and each sticker uses 1.
         */
        override fun getSpanSize(position: Int): Int {
            return if (position == 0) {
                spanCount
            } else {
                1
            }
        }
    }

    /**
     * Holds a header at position 0 and the stickers after it. Its sticker list is filled by the
     * fragment through getStickers, which must call notifyDataSetChanged after each change.
     */
    class StickersAdapter(private var glide: RequestManager,
                          private val stickerClickListenerRef: WeakReference<MediaListener>?,
                          private val purchaseListenerRef: WeakReference<UploadListener>?): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val stickers: ArrayList<KSticker> = ArrayList()
        /**
         * 10 equals CUSTOM_SIZE, so until setStickerSize is called the holders size stickers from
         * the sticker_grid_item_size dimension.
         */
        private var stickerSize: Int = 10
        /**
         * Set only in pack mode; in recent mode it stays null and sticker taps pass a null pack.
         * While it is null in pack mode, the header row is left unbound.
         */
        private var stickersPack: KStickersPack? = null
        private var isRecent: Boolean = false
        private var flexInput: FlexInputFragment? = null
        private var buyListener: StickersPackListener? = null

        /**
         * Returns the live list, not a copy, so callers edit the adapter's data in place.
         */
        fun getStickers(): ArrayList<KSticker> = stickers

        fun setStickersPack(stickersPack: KStickersPack?) {
            this.stickersPack = stickersPack
        }

        fun setStickerSize(stickerSize: Int) {
            this.stickerSize = stickerSize
        }

        fun setBuyListener(buyListener: StickersPackListener?) {
            this.buyListener = buyListener
        }

        fun setFlexInputFragment(flexInput: FlexInputFragment?) {
            this.flexInput = flexInput
        }

        fun setRecent(isRecent: Boolean) {
            this.isRecent = isRecent
        }

        fun setGlide(glide: RequestManager) {
            this.glide = glide
        }

        fun setPaidPacks(paidKStickersPacks: ArrayList<Int>) {
            this.paidPacks = paidKStickersPacks
        }

        fun setCanBuy(canBuy: Boolean) {
            this.canBuy = canBuy
        }

        /**
         * Pack ids the user has paid for, replaced as a whole by setPaidPacks.
         */
        private var paidPacks: ArrayList<Int> = arrayListOf()
        private var canBuy: Boolean = false

        // Position 0 is the pack header, all following positions are stickers
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) 1 else 2
        }

        /**
         * Type 1 gets the header layout; any other type gets a sticker holder built with the
         * RequestManager held at that moment.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 1) {
                val stickerItemView = LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.grid_header_sticker_item, parent, false)
                return HeaderViewHolder(stickerItemView)
            } else {
                val stickerItemView = LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.grid_sticker_item, parent, false)
                return StickerViewHolder(stickerItemView, this.glide)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is StickersAdapter.HeaderViewHolder) {
                if (isRecent) {
                    holder.showRecentHeader()
                } else {
                    stickersPack?.let {
                        holder.bind(it, buyListener, paidPacks, canBuy)
                    }
                }
            } else if (holder is StickersAdapter.StickerViewHolder) {
                // Position 0 is the header, so the sticker index is position - 1; position 1 binds
                // stickers[0], and the last position, stickers.size, binds the last sticker.
                if (position >= 1 && position <= stickers.size + 1) {
                    val sticker = stickers[position - 1]
                    if (isRecent) {
                        holder.bind(sticker, stickersPack, stickerSize, stickerClickListenerRef, purchaseListenerRef)
                    } else {
                        holder.bind(sticker, stickersPack, stickerSize, stickerClickListenerRef, purchaseListenerRef)
                    }
                }
            }
        }

        /**
         * One more than the sticker count for the header, so a header shows even with no stickers;
         * 12 stickers give 13 items.
         */
        override fun getItemCount(): Int = stickers.size + 1

        class StickerViewHolder(itemView: View, private val glide: RequestManager): RecyclerView.ViewHolder(itemView) {
            private val stickerView: StickerView = itemView.findViewById(R.id.photo)

            fun bind(sticker: KSticker, stickersPack: KStickersPack?,
                     stickerSize: Int,
                     stickerClickListenerRef: WeakReference<MediaListener>?,
                     purchaseListenerRef: WeakReference<UploadListener>?) {
                // A size equal to CUSTOM_SIZE (10) is replaced by the dimension resource in
                // pixels; any other value is used as both width and height.
                val size: Int = if (stickerSize == CUSTOM_SIZE) {
                    this.stickerView.context.resources.getDimensionPixelSize(R.dimen.sticker_grid_item_size)
                } else {
                    stickerSize
                }
                this.stickerView.bindKSticker(sticker, size, size, glide, sticker.isAllowed, sticker.isAllowed)
                // VK stickers that are not allowed are drawn at half opacity; every other sticker
                // is fully opaque.
                this.stickerView.alpha = if (sticker.isVk && !sticker.isAllowed) 0.5f else 1f
                // Returning true consumes the long press, so it does not also fire the click
                // listener.
                this.stickerView.setOnLongClickListener {
                    if (this.stickerView.hasAnimation) {
                        this.stickerView.startAnimation()
                    }
                    return@setOnLongClickListener true
                }
                this.stickerView.setOnClickListener {
                    // The listener is resolved at tap time; if it was never set or has been
                    // collected, the tap does nothing.
                    val stickerClickListener = stickerClickListenerRef?.get()
                    stickerClickListener?.onMediaClick(it, sticker.stickerId, sticker, stickersPack, purchaseListenerRef?.get())
                }
            }
        }

        class HeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            private val headerText: TextView = itemView.findViewById(R.id.header)
            private val addButton: Button = itemView.findViewById(R.id.button)

            fun showRecentHeader() {
                // The recent header offers nothing to add, so its button is hidden.
                headerText.text = headerText.context.getString(R.string.keyboard_recent)
                addButton.visibility = View.GONE
            }

            fun bind(stickersPack: KStickersPack, buyListener: StickersPackListener?,
                     paidKStickersPacks: ArrayList<Int>, canBuy: Boolean) {
                headerText.text = stickersPack.title
                // The button shows only for a non-VK pack that is not paid while canBuy is false;
                // an unpaid non-VK pack with canBuy true keeps it hidden.
                addButton.visibility = if (stickersPack.isVk || stickersPack.isPaid(paidKStickersPacks) || canBuy) View.GONE else View.VISIBLE
                addButton.text = addButton.context.getString(R.string.add)
                // The click listener is replaced on each bind, so a recycled header calls back
                // with the pack it currently shows.
                addButton.setOnClickListener {
                    onAddClick(buyListener, stickersPack, it)
                }
            }

            private fun onAddClick(buyListener: StickersPackListener?, stickersPack: KStickersPack,
                                   view: View) {
                buyListener?.onStickersPackClick(view, stickersPack)
            }
        }
    }

    companion object {

        private const val TAG = "StickersPackFragment"
        /**
         * Keys shared by the arguments and the saved-state bundle, so both are read the same way.
         */
        private const val ARG_PACK = "StickersPackFragment.stickers_pack"
        private const val ARG_RECENT = "StickersPackFragment.is_recent"
        /**
         * Sticker size that makes holders use the dimension resource; it equals the adapter's
         * default size.
         */
        private const val CUSTOM_SIZE = 10
    }
}

/**
 * Builds a new StickersRepo on each call; the fragment caches its own through a lazy property.
 */
object AppModule {
    fun provideStickersRepo(): StickersRepo = StickersRepo()
}
