/*
 * Mixes feed posts with native ad slots and dismissible tip cards in one RecyclerView list, using
 * the inherited mutable items list as the single source of positions. Ads arrive through addAd,
 * which spaces each network's slots a fixed distance after that network's last slot. addTipSlot
 * spaces TipSlot markers the same way. getItemViewType maps each item's class to a view type,
 * onCreateViewHolder inflates the matching card, and onBindViewHolder fills it from the item and
 * the public settings. Settings and listeners must be set before binding, and tip dismissal
 * removes every TipSlot at once.
 */
package com.alsarex.kontakt.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import ads.model.NativeAdWrapper
import ui.callback.AttachmentListener
import ui.callback.VideoListener
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.ads.FeedAdSlot
import com.alsarex.kontakt.model.ads.FeedAdmobAdSlot
import com.alsarex.kontakt.model.ads.FeedYandexAdSlot
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.material.button.MaterialButton
import com.yandex.mobile.ads.nativeads.NativeAd as YandexNativeAd
import app.data.AdManager
import dialogs.DialogHelper
import app.kontakt.extensions.openChatByPeer
import ui.ads.holders.AdmobAdViewHolder
import ui.ads.holders.YandexAdViewHolder
import app.util.PrefsHelper
import java.lang.ref.WeakReference

/**
 * Posts and every other item not handled here fall through to the FeedPostAdapter superclass.
 */
open class FeedAdapter(glide: com.bumptech.glide.RequestManager) : FeedPostAdapter<Any>(glide) {
    var showMedia = false
    var gridColumns = 0

    /**
     * Listeners are held weakly, so the adapter does not keep their owners alive; a cleared
     * reference reaches the holders as a null listener.
     */
    var actionListener: WeakReference<PhotosAdapter.OnPhotoClickListener>? = null
    var userListener: WeakReference<VideoListener>? = null
    var photoListener: WeakReference<AttachmentListener>? = null
    var donateClickListener: WeakReference<View.OnClickListener>? = null
    var rateClickListener: WeakReference<View.OnClickListener?>? = null

    var currentUser: User? = null

    var titleSize = 100
    var textSize = 100
    var imageCornerRadius = 32

    var cardSpacing = 100
    var cardCornerRadius = 32

    private var emptyText = ""

    /**
     * Both spacings are read from AdManager once, when the adapter is constructed.
     */
    var adOffset = AdManager.getAdLimit()
    private var tipOffset = AdManager.getAdCount()


    /**
     * Marker item with no data; only its position in items matters.
     */
    class TipSlot

    // Places a new slot after the last matching one, or relative to the first post when there is none yet.
    private fun insertAdSlot(
        predicate: (Any) -> Boolean,
        factory: () -> Any
    ) {
        // The predicate matches only one ad class, so AdMob and Yandex slots are spaced
        // independently of each other.
        val lastMatchIndex = items.indexOfLast { predicate(it) }

        var position = when {
            lastMatchIndex == -1 -> {
                val firstPost = items.indexOfFirst { it is Post }
                firstPost + AdManager.priority
            }
            else -> lastMatchIndex + adOffset
        }
        // A slot that would land at or past the end is dropped rather than appended; with
        // lastMatchIndex 3 and adOffset 10, position 13 needs at least 14 items.
        if (position >= items.size) return

        items.add(position, factory())
        notifyItemInserted(position)
    }

    private fun addAdmobAd(ad: NativeAd) {
        insertAdSlot(
            predicate = { it is FeedAdmobAdSlot },
            factory = { FeedAdmobAdSlot(ad) }
        )
    }

    private fun addYandexAd(ad: YandexNativeAd) {
        insertAdSlot(
            predicate = { it is FeedYandexAdSlot },
            factory = { FeedYandexAdSlot(ad) }
        )
    }

    /**
     * The index only advances when nothing was removed, so two adjacent TipSlots are both removed.
     */
    private fun removeTipSlots() {
        var i = 0
        while (i < items.size) {
            if (items[i] is TipSlot) {
                items.removeAt(i)
            } else {
                i++
            }
        }
        // A full refresh is used because several scattered positions may have shifted.
        notifyDataSetChanged()
    }

    /**
     * Bound as the rate card's dismiss action, after the user confirms the close dialog.
     */
    private fun onRemoveTipsClicked(v: View) {
        removeTipSlots()
    }

    /**
     * Dispatches on the wrapper's subtype, so each network's native ad is stored in its own slot
     * class.
     */
    fun addAd(ad: NativeAdWrapper) {
        when (ad) {
            is NativeAdWrapper.AdmobNativeAd -> addAdmobAd(ad.nativeAd)
            is NativeAdWrapper.YandexNativeAd -> addYandexAd(ad.nativeAd)
        }
    }

    fun addTipSlot() {
        var position = 0
        // Keeps the index of the last TipSlot, or 0 when there is none, so the next tip goes
        // tipOffset items after it; with the last tip at 4 and tipOffset 6, the new tip goes to
        // 10.
        for (i in 0 until items.size) {
            if (items.getOrNull(i) is TipSlot) {
                position = i
            }
        }
        position += tipOffset
        // As with ads, a tip that would fall at or beyond the end of the list is not added.
        if (position >= items.size) return
        items.add(position, TipSlot())
        notifyItemInserted(position)
    }

    override fun getItemViewType(position: Int): Int =
        when {
            // Positions past the list belong to the superclass.
            position >= items.size -> super.getItemViewType(position)
            // Items not matched here, posts included, get type 0, which onCreateViewHolder passes
            // on to the superclass.
            position in items.indices && items[position] is FeedYandexAdSlot -> AD_YANDEX_SLOT
            position in items.indices && items[position] is FeedAdmobAdSlot -> AD_ADMOB_SLOT
            position in items.indices && items[position] is TipSlot -> AD_TIP_SLOT
            else -> 0
        }

    /**
     * Only empties the list and does not notify the RecyclerView; the caller must do that.
     */
    open fun clearItems() {
        items.clear()
    }

    /**
     * Removes slots of both networks, since both slot classes are checked as FeedAdSlot.
     */
    fun removeAdSlots() {
        var i = 0
        while (i < items.size) {
            if (items[i] is FeedAdSlot) {
                items.removeAt(i)
            } else {
                i++
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Uses the last slot of either network, plus adOffset, or AdManager.priority when there is
     * none, and reports whether that index is still inside the list.
     */
    fun hasRoomForAd(): Boolean {
        val lastMatchIndex = items.indexOfLast { it is FeedAdSlot }
        val position =
            if (lastMatchIndex >= 0) {
                lastMatchIndex + adOffset
            } else {
                AdManager.priority
            }

        return position < items.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (viewHolder) {
            is PostHolder -> {
                // The item is checked again because a holder class alone does not prove which item
                // sits at this position.
                val rootItem = items[position]
                if (rootItem is Post) {
                    // The size and corner settings are pushed into the holder on every bind, so
                    // changes reach recycled rows on their next bind.
                    viewHolder.setScreenHeight(titleSize)
                    viewHolder.setLayoutWidth(textSize)
                    viewHolder.setHorizontalMargin(imageCornerRadius)
                    viewHolder.setCommentsLayoutWidth(cardSpacing)
                    viewHolder.setCommentsHorizontalMargin(cardCornerRadius)

                    viewHolder.bindCompactPost(
                        rootItem, true, false, showMedia,
                        gridColumns, actionListener, userListener, photoListener
                    )
                }
            }
            is AdmobAdViewHolder -> {
                val slot = items[position]
                if (slot is FeedAdmobAdSlot) {
                    viewHolder.bind(slot, donateClickListener)
                }
            }
            is YandexAdViewHolder -> {
                val slot = items[position]
                if (slot is FeedYandexAdSlot) {
                    viewHolder.bind(slot, donateClickListener)
                }
            }
            is RateTipViewHolder -> {
                // Dismissing any rate card removes every TipSlot in the list, not only this one.
                val onDismissListener = View.OnClickListener { v -> onRemoveTipsClicked(v) }
                // get() on the weak reference may return null, and the card then gets no rate
                // action.
                viewHolder.bind(currentUser, onDismissListener, rateClickListener?.get())
            }
            is DonateTipViewHolder -> {
                viewHolder.bind(currentUser)
            }
            is NoAdsTipViewHolder, is ShareTipViewHolder -> {
            }
            is JoinTipViewHolder -> {
                viewHolder.bind(currentUser)
            }
            else -> super.onBindViewHolder(viewHolder, position)
        }
    }

    /**
     * Each type inflates a layout that is not attached to the parent, as RecyclerView requires.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            AD_YANDEX_SLOT -> {
                val layout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.card_yandex_slot, parent, false)
                YandexAdViewHolder(layout)
            }
            AD_ADMOB_SLOT -> {
                val layout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.card_admob, parent, false)
                AdmobAdViewHolder(layout, glide)
            }
            AD_TIP_SLOT -> {
                val layout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.tip_rate_view, parent, false)
                RateTipViewHolder(layout)
            }
            AD_TIP_JOIN_SLOT -> {
                val layout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.tip_join_view, parent, false)
                JoinTipViewHolder(layout)
            }
            AD_TIP_DONATE_SLOT -> {
                val layout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.tip_donate_view, parent, false)
                DonateTipViewHolder(layout)
            }
            AD_TIP_SHARE_SLOT -> {
                val layout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.tip_share_view, parent, false)
                ShareTipViewHolder(layout)
            }
            AD_TIP_NO_ADS_SLOT -> {
                val layout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.tip_no_ads_view, parent, false)
                NoAdsTipViewHolder(layout)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }

    /**
     * View type ids must differ from each other and from 0, which getItemViewType gives to every
     * unmatched item.
     */
    companion object {
        const val AD_YANDEX_SLOT = 39
        const val AD_ADMOB_SLOT = 25
        const val AD_TIP_SLOT = 26
        const val AD_TIP_NO_ADS_SLOT = 30
        const val AD_TIP_DONATE_SLOT = 28
        const val AD_TIP_SHARE_SLOT = 29
        const val AD_TIP_JOIN_SLOT = 27
    }

    class RateTipViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val titleView = v.findViewById<TextView>(R.id.title)
        private val descriptionView = v.findViewById<TextView>(R.id.description)
        private val leftButton = v.findViewById<MaterialButton>(R.id.left_button)
        private val rightButton = v.findViewById<MaterialButton>(R.id.right_button)
        private val closeButton = v.findViewById<AppCompatImageView>(R.id.close)

        /**
         * Per-holder state that survives recycling, so bind resets it before showing a new item.
         */
        private var expanded = false

        /**
         * In the first state the rate listener receives leftButton as its view; after expanding,
         * the same button opens a chat with a fixed peer id.
         */
        private fun onLeftClick(listener: View.OnClickListener?, c: Context?, v: View) {
            if (!expanded) {
                listener?.onClick(leftButton)
            } else {
                c?.openChatByPeer(-175575947L)
            }
        }

        private fun onRightClick(c: Context, user: User?, v: View) {
            if (!expanded) {
                // switch to the follow-up texts
                expanded = true
                titleView.text = c.getString(R.string.tip_rate_no_title)
                descriptionView.text = c.getString(R.string.tip_rate_no_description)
                leftButton.text = c.getString(R.string.tip_rate_no_yes)
                rightButton.text = c.getString(R.string.tip_rate_no_no)
            } else {
                // restore the initial texts
                expanded = false
                titleView.text = user?.let {
                    c.getString(R.string.tip_rate_title).format(user.first_name)
                } ?: c.getString(R.string.tip_rate_title_empty)
                descriptionView.text = c.getString(R.string.tip_rate_description)
                leftButton.text = c.getString(R.string.tip_rate_yes)
                rightButton.text = c.getString(R.string.tip_rate_no)
            }
        }

        /**
         * The dismiss listener runs only on the positive button, after the scoped "tipRate" flag
         * is stored; cancel just closes the dialog.
         */
        private fun onCloseClick(c: Context, listener: View.OnClickListener?, v: View) {
            DialogHelper.showTwoButtonDialog(
                c,
                c.getString(R.string.tip_rate_close_title),
                noLabel = c.getString(R.string.cancel),
                yesLabel = c.getString(R.string.tip_rate_close_yes),
                negativeListener = { di, _ ->
                    di.dismiss()
                },
                positiveListener = { di, _ ->
                    val c = itemView.context
                    PrefsHelper.putScopedBoolean(c, "tipRate", true)
                    listener?.onClick(v)
                    di.dismiss()
                }
            )
        }

        /**
         * Listeners are set again on every bind, replacing those from the holder's previous item,
         * and the captured user restores the title when the card collapses.
         */
        fun bind(user: User?, listener: View.OnClickListener?, clickListener: View.OnClickListener?) {
            val c = itemView.context

            expanded = false
            // With a user the title is formatted with the first name; without one a separate
            // string with no placeholder is shown.
            titleView.text = user?.let {
                c.getString(R.string.tip_rate_title).format(user.first_name)
            } ?: c.getString(R.string.tip_rate_title_empty)
            descriptionView.text = c.getString(R.string.tip_rate_description)
            leftButton.text = c.getString(R.string.tip_rate_yes)
            rightButton.text = c.getString(R.string.tip_rate_no)

            leftButton.setOnClickListener { v -> onLeftClick(clickListener, c, v) }
            rightButton.setOnClickListener { v -> onRightClick(c, user, v) }
            closeButton.setOnClickListener { v -> onCloseClick(c, listener, v) }
        }
    }

    class NoAdsTipViewHolder(v: View) : RecyclerView.ViewHolder(v)

    class DonateTipViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val titleView = v.findViewById<TextView>(R.id.title)

        /**
         * The title is personalised with the first name when a user is known, otherwise a generic
         * string is used.
         */
        fun bind(user: User?) {
            val c = itemView.context

            titleView.text = user?.let {
                c.getString(R.string.tip_donate_title).format(user.first_name)
            } ?: c.getString(R.string.tip_donate_title_empty)
        }
    }

    class JoinTipViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val titleView = v.findViewById<TextView>(R.id.title)

        fun bind(user: User?) {
            val c = itemView.context

            // The same format string is used in both cases: with a user verbAccordingToSex chooses
            // the form from the tip_join_who array, and without one its first entry is used, so
            // the array must not be empty.
            titleView.text = user?.let {
                c.getString(R.string.tip_join_title)
                    .format(user.verbAccordingToSex(c.resources.getStringArray(R.array.tip_join_who)))
            } ?: c.getString(R.string.tip_join_title)
                .format(c.resources.getStringArray(R.array.tip_join_who).first())
        }
    }

    class ShareTipViewHolder(v: View) : RecyclerView.ViewHolder(v)
}
