/*
 * Shows photos in a RecyclerView as rows of up to six photos, followed by one extra trailing row
 * whose view type depends on loading and empty state. The adapter passes the row index as a page
 * number into PhotosViewHolder.bind. That method reads the page's slice of the shared list and
 * builds ImageViews by hand inside a FrameLayout. A single photo fills the full width. Several
 * photos are scaled to a fixed row height, split into sub-rows and stretched so each sub-row fills
 * the screen width. Clicks report the photo's index in the full list, together with the sourceId
 * and text set on the adapter.
 */
package com.alsarex.kontakt.adapter

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.collection.SparseArrayCompat
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.bumptech.glide.RequestManager
import app.kontakt.extensions.isBlurredPhotosEnabled
import app.kontakt.extensions.pickPhotoSize
import app.glide.BlurTransformation
import app.util.AppUtils
import app.util.GlideHelper
import java.lang.ref.WeakReference
import kotlin.math.min

open class PhotosAdapter(glide: RequestManager) : CommonAdapter<Photo>(glide) {

    /**
     * Held weakly, so clicks are silently dropped once the referent has been collected.
     */
    private var listener: WeakReference<OnPhotoClickListener>? = null
    private var sourceId: Int = 0
    private var text: String? = null

    companion object {
        private const val VIEW_TYPE_LOADING = 3
        private const val VIEW_TYPE_EMPTY = 8
        private const val VIEW_TYPE_EMPTY_HEADER = 100
        private const val VIEW_TYPE_PHOTO_PACK = 605
    }

    /**
     * One row per group of six photos, plus the trailing status row.
     */
    override fun getItemCount(): Int {
        return getRowCount() + 1
    }

    override fun getItemViewType(position: Int): Int {
        // Only the extra last position gets loading, empty or header type. Every other position is
        // a photo pack.
        return if (position == getRowCount())
            if (loading) VIEW_TYPE_LOADING else if (emptyVisible) VIEW_TYPE_EMPTY else VIEW_TYPE_EMPTY_HEADER
        else
            VIEW_TYPE_PHOTO_PACK
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_PHOTO_PACK -> PhotosViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.photos_pack_item, parent, false),
                glide
            )
            else ->
                super.onCreateViewHolder(parent, viewType)
        }
    }

    /**
     * The 130 dp row height is fixed here, and the adapter position is used as the page index.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PhotosViewHolder -> holder.bind(
                items,
                position,
                130,
                sourceId,
                text,
                listener
            )
            else ->
                super.onBindViewHolder(holder, position)
        }
    }

    /**
     * Ceiling of size / 6; for example, 14 photos give 2 full rows plus 1 partial row, so 3.
     */
    fun getRowCount(): Int {
        return if (items.size % 6 > 0) items.size / 6 + 1 else items.size / 6
    }

    fun setListener(listener: WeakReference<OnPhotoClickListener>?) {
        this.listener = listener
    }

    fun setSourceId(sourceId: Int) {
        this.sourceId = sourceId
    }

    fun setText(text: String?) {
        this.text = text
    }

    class PhotosViewHolder(v: View, private val glide: RequestManager) : RecyclerView.ViewHolder(v) {

        private var layout: FrameLayout = v.findViewById(R.id.layout)

        /**
         * Replaces the inflated params so the container always spans the full width and grows with
         * its absolutely positioned children.
         */
        init {
            layout.layoutParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
        }

        fun bind(items: List<Photo>?, page: Int, heightDp: Int, sourceId: Int, text: String?, listener: WeakReference<OnPhotoClickListener>?) {
            // Cleared first because recycled holders still carry the ImageViews from their
            // previous row.
            layout.removeAllViews()
            if (items == null || items.isEmpty() || heightDp == 0) return
            val h = AppUtils.floatDpiToPx(heightDp.toFloat(), layout.context)
            val width = layout.resources.displayMetrics.widthPixels
            val count = getPageSize(items, page)
            val placeHolderColor = GlideHelper.getPlaceholderColor(layout.context)
            val dpinPx = AppUtils.dpIntToPx(layout.context, 2)
            when {
                count == 1 -> {
                    // A single-photo page can only be the last, partial page, so its one item is
                    // at page * 6.
                    val position = page * 6
                    if (position >= 0 && position < items.size) {
                        val photo = items[position]
                        val imageView = ImageView(layout.context)
                        // Height keeps the aspect ratio at full width; for example, width 1080 and
                        // proportionWH 1.5 give 720 px.
                        val height = (width * (1.0 / photo.proportionWH)).toInt()
                        imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                        var requestBuilder = glide.asDrawable()
                        if (imageView.context.isBlurredPhotosEnabled()) {
                            val thumb = photo.src.lastOrNull()?.src
                            // When blurring is enabled, the last src entry is loaded blurred as a
                            // thumbnail while the chosen size loads.
                            if (!thumb.isNullOrEmpty()) requestBuilder = requestBuilder.thumbnail(requestBuilder.clone().load(thumb).transform(BlurTransformation(1)).centerCrop())
                        }
                        val image = pickPhotoSize(width, photo.src)?.src
                        if (!image.isNullOrEmpty()) requestBuilder.load(image).centerCrop().placeholder(placeHolderColor).into(imageView)
                        imageView.setOnClickListener { v ->
                            listener?.also { it.get()?.onClick(v, index = position, sourceId = sourceId, text = text) }
                        }
                        layout.addView(imageView)
                    }
                }
                count > 1 -> {
                    var rowHeight = 0
                    val indexesPerRatio = mutableListOf<Int>()
                    val photoGroups = SparseArrayCompat<ArrayList<Photo>>()
                    val photoGroupsIndexes = SparseArrayCompat<ArrayList<Int>>()

                    val end = getPageEnd(items, page)
                    // For each photo, r is its width at row height h, and ratio is that proportion
                    // times 100, rounded. For example, h 390 with proportions 1.5, 1.0 and 0.75
                    // gives r 585, 390 and 292, and ratios 150, 100 and 75. Photos and their list
                    // indexes are queued per ratio, so equal ratios are consumed in list order
                    // later.
                    for (i in page * 6 until end) {
                        val photo = items[i]
                        val r = (h * photo.proportionWH).toInt()
                        val ratio = Math.round(r * 100.0 / h).toInt()
                        indexesPerRatio.add(ratio)
                        rowHeight += r

                        val photos = photoGroups.get(ratio, arrayListOf())
                        photos.add(photo)
                        photoGroups.put(ratio, photos)

                        val photosIndexes = photoGroupsIndexes.get(ratio, arrayListOf())
                        photosIndexes.add(i)
                        photoGroupsIndexes.put(ratio, photosIndexes)
                    }

                    // rowHeight actually holds the summed natural widths; 1267 px on a 1080 px
                    // screen gives 2 sub-rows.
                    val rowsCount = Math.ceil(rowHeight.toDouble() / width).toInt()
                    val partition = AppUtils.splitSequence(indexesPerRatio.toIntArray(), rowsCount)

                    var padding = 0

                    for ((j, arr) in partition.withIndex()) {
                        if (arr.isEmpty()) continue

                        if (j > 0) padding += dpinPx

                        // Spare width is shared evenly. For example, a sub-row with ratios 150 and
                        // 100 has natural width 975 of 1080, so each photo gains 52 px and the
                        // widths become 637 and 442.
                        var capacity = 0
                        for (ratio in arr)
                            capacity += (h * (photoGroups.get(ratio, arrayListOf())[0].proportionWH)).toInt()

                        capacity = (width - capacity) / arr.size

                        var offset = 0
                        for ((l, ratio) in arr.withIndex()) {
                            val photo = photoGroups.get(ratio, arrayListOf()).removeAt(0)
                            val imageView = ImageView(layout.context)

                            val k = capacity + (h * photo.proportionWH).toInt()

                            // A 2 dp gap is added before every photo after the first, and padding
                            // does the same between sub-rows.
                            if (l > 0) offset += dpinPx

                            val lp = FrameLayout.LayoutParams(k, h, Gravity.LEFT or Gravity.TOP)
                            lp.setMargins(offset, padding, 0, 0)
                            imageView.layoutParams = lp

                            offset += k
                            var requestBuilder = glide.asDrawable()
                            val thumb = photo.src.lastOrNull()?.src
                            if (imageView.context.isBlurredPhotosEnabled() && !thumb.isNullOrEmpty()) requestBuilder = requestBuilder.thumbnail(requestBuilder.clone().load(thumb).transform(BlurTransformation(1)).centerCrop())
                            val image = pickPhotoSize(k, photo.src)?.src
                            if (!image.isNullOrEmpty()) requestBuilder.load(image).centerCrop().placeholder(placeHolderColor).into(imageView)

                            // The index queue is popped in step with the photo queue, so the click
                            // reports the same photo's position in items.
                            val position = photoGroupsIndexes.get(ratio, arrayListOf()).removeAt(0)
                            imageView.setOnClickListener { v ->
                                listener?.also { it.get()?.onClick(v, index = position, sourceId = sourceId, text = text) }
                            }

                            layout.addView(imageView)
                        }
                        // The next sub-row starts one row height (plus a gap) lower.
                        padding += h
                    }
                }
            }
        }

        fun getPageSize(items: List<Photo>?, page: Int): Int {
            if (items != null) {
                // Photos remaining from page * 6, capped at 6; for example, 14 items on page 2
                // give 2.
                return min(6, items.size - page * 6)
            }
            return 0
        }

        /**
         * Exclusive end index of the page; 14 items on page 2 give 14, and a null list gives 0.
         */
        fun getPageEnd(items: List<Photo>?, page: Int): Int {
            var end = 0
            if (items != null) {
                end = page * 6 + getPageSize(items, page)
            }
            return end
        }

    }

    /**
     * The post, message and comment parameters default to null; this adapter supplies only index,
     * sourceId and text.
     */
    interface OnPhotoClickListener {
        fun onClick(v: View, post: Post? = null, message: Message? = null, comment: Comment? = null, index: Int, sourceId: Int, text: String? = null)
    }
}
