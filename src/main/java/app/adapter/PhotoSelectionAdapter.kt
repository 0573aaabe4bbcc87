/*
 * Lays out a photo picker as rows of up to six photos each, where adapter position p shows items
 * p*6 to p*6+5. In pack mode every ordinary row uses PhotoViewHolder; otherwise rows come from
 * PhotosAdapter, and the position equal to getRowCount() is a loading, empty or plain footer. A
 * bound row builds its child views in code: one photo fills the screen width, while several are
 * packed into justified rows 130 dp high. Selection state lives in the SelectionCoordinator, which
 * each cell asks on bind and toggles on click, using the KeyboardVKPhoto it builds for that photo.
 */
package app.adapter

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.glide.BlurTransformation
import androidx.collection.SparseArrayCompat
import app.kontakt.extensions.getLargestPhotoSize
import app.kontakt.extensions.getPhotoAspectRatio
import app.kontakt.extensions.isBlurredPhotosEnabled
import app.kontakt.extensions.pickPhotoSize
import app.kontakt.extensions.smallestPhotoSize
import app.util.AppUtils
import app.util.GlideHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Photo
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.quavito.flexinput.model.KeyboardVKPhoto
import com.quavito.flexinput.utils.SelectionCoordinator
import kotlin.math.ceil

class PhotoSelectionAdapter: PhotosAdapter {

    /**
     * The value is stored as sourceMode; 0 makes each selection key use the smallest photo size,
     * and any other value uses the largest.
     */
    constructor(glide: RequestManager, sourceIsFile: Int) : super(glide) {
        this.sourceMode = sourceIsFile
    }

    constructor(
        selectionCoordinator: SelectionCoordinator<*, KeyboardVKPhoto>,
        glide: RequestManager,
        sourceMode: Int
    ) : this(glide, sourceMode) {
        // The coordinator returned by bind(this) is the one kept; with the other constructor
        // selectionCoordinator stays null, so cells show unchecked and clicks change nothing.
        this.selectionCoordinator = selectionCoordinator.bind(this)
    }

    private val sourceMode: Int

    private var selectionCoordinator: SelectionCoordinator<*, KeyboardVKPhoto>? = null

    /**
     * Read only in getItemViewType; setPackMode doesn't notify the adapter, so rows already bound
     * keep their type until they are rebound.
     */
    private var packMode = false

    fun setPackMode(mode: Boolean) {
        this.packMode = mode
    }

    override fun getItemViewType(position: Int): Int {
        // The slot right after the last row is the footer: 3 while loading, 8 when the empty view
        // shows, else 100; loading wins when both flags are set.
        if (position == getRowCount())
            return when {
                loading -> 3
                emptyVisible -> 8
                else -> 100
            }
        return when {
            packMode ->
                606

            else ->
                super.getItemViewType(position)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is PhotoViewHolder) {
            // The adapter position is passed as the page number and 130 as the row height in dp;
            // the holder gets the whole list and takes its own six.
            viewHolder.bind(items,
                position,
                130,
                selectionCoordinator,
                sourceMode)
        } else {
            super.onBindViewHolder(viewHolder, position)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            606 -> {
                val layoutView = LayoutInflater
                    .from(viewGroup.context)
                    .inflate(R.layout.photos_pack_item, viewGroup, false)
                PhotoViewHolder(layoutView, glide)
            }
            else -> {
                super.onCreateViewHolder(viewGroup, viewType)
            }
        }
    }

    class PhotoViewHolder(v: View, private val glide: RequestManager) : RecyclerView.ViewHolder(v) {

        private lateinit var layout: FrameLayout

        init {
            layout = v.findViewById(R.id.layout)
        }

        fun bind(
            items: List<Photo>?,
            page: Int,
            itemType: Int,
            selectionCoordinator: SelectionCoordinator<*, KeyboardVKPhoto>?,
            sourceIsFile: Int
        ) {
            // The holder may be recycled, so the previous row's child views are dropped first; an
            // empty list or a zero height leaves the row blank.
            layout.removeAllViews()
            if (items == null || items.isEmpty() || itemType == 0) {
                return
            }
            // With 130 dp at a density of 3, maxPhotoHeight is 390 px, the height of every cell in
            // a multi-photo row.
            val maxPhotoHeight = AppUtils.floatDpiToPx(itemType.toFloat(), layout.context)
            val placeholderColor = GlideHelper.getPlaceholderColor(layout.context)
            // Rows are sized to the full display width, not to the measured width of layout.
            val columnWidth = layout.resources.displayMetrics.widthPixels
            val border = AppUtils.dpIntToPx(layout.context, 2)

            // For a page past the end of the list this is zero or negative, so neither branch runs
            // and the row stays empty.
            val photoCount = countOnPage(items, page)

            if (photoCount == 1) {
                // With one photo on the page it is the first one, at index page * 6.
                val photo = items[page * 6]
                val photoLayout = View.inflate(layout.context, R.layout.photo_selection_item, null)
                val photoView = photoLayout.findViewById<ImageView>(R.id.photo)
                val photoSelect = photoLayout.findViewById<CheckBox>(R.id.checkbox)
                val frameLayoutParams = LinearLayoutCompat.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                // Full width, with the height from the aspect ratio: 1080 px at ratio 1.5 gives
                // 1080 * (1 / 1.5) = 720 px.
                val columnHeight = (columnWidth * (1.0 / photo.getPhotoAspectRatio())).toInt()
                photoView.layoutParams = ConstraintLayout.LayoutParams(MATCH_PARENT, columnHeight)
                frameLayoutParams.height = columnHeight
                val richPhoto = pickPhotoSize(columnWidth, photo.src)
                glide.load(richPhoto?.src).centerInside().placeholder(placeholderColor).into(photoView)
                var isSelected = false
                // The key uses the size picked for the attachment preview height; handlePhotoClick
                // builds its key the same way, so isSelected and toggle see matching keys.
                selectionCoordinator?.let { sc ->
                    isSelected = sc.isSelected(
                        KeyboardVKPhoto(
                            photo.id.toLong(),
                            pickPhotoSize(
                                AppUtils.dpToPx(
                                    layout.context,
                                    layout.context.resources.getDimension(R.dimen.photo_attachment_preview_height)
                                ),
                                photo.src
                            )?.src ?: "",
                            photo
                        ), adapterPosition
                    )
                }
                photoSelect.isChecked = isSelected
                photoLayout.setOnClickListener { v: View? ->
                    handlePhotoClick(selectionCoordinator, photo, photoLayout, this, v)
                }
                photoLayout.layoutParams = frameLayoutParams
                layout.addView(photoLayout)
            } else if (photoCount > 1) {
                val photosHeaderMap = mutableListOf<Int>()
                val photosMap = SparseArrayCompat<MutableList<Photo>>()
                val photoLayoutMap = SparseArrayCompat<MutableList<Int>>()
                var layoutsTotalWidth = 0
                // First pass: each photo's width at full row height is summed, and the photo and
                // its index in items are grouped under a rounded width key.
                for (n in (page * 6 until pageEnd(items, page))) {
                    val photo = items[n]
                    // At a 390 px row height, a ratio of 1.5 gives 585 px, and the key below
                    // becomes round(585 * 100 / 390) = 150.
                    val photoHeaderHeight = (maxPhotoHeight.toDouble() * photo.getPhotoAspectRatio()).toInt()
                    // key: photo width in percent of the row height
                    val photoHeader = Math.round(photoHeaderHeight * 100.0 / maxPhotoHeight.toDouble()).toInt()
                    photosHeaderMap.add(photoHeader)
                    layoutsTotalWidth += photoHeaderHeight
                    // Photos with equal keys share one list in page order; photoLayoutMap holds
                    // their item indices in the same order, so both can be popped in step.
                    val headerPhotos = photosMap.get(photoHeader, mutableListOf())
                    headerPhotos.add(photo)
                    photosMap.put(photoHeader, headerPhotos)
                    val headerIndices = photoLayoutMap.get(photoHeader, mutableListOf())
                    headerIndices.add(n)
                    photoLayoutMap.put(photoHeader, headerIndices)
                }
                // Rows needed for the summed widths to fit the screen: 1755 px of photos on a 1080
                // px screen gives ceil(1.625) = 2 rows.
                val rowsCount = ceil(layoutsTotalWidth.toDouble() / columnWidth).toInt()
                // The split works on keys only; each row gets an array of keys, which the loop
                // below turns back into photos.
                val mapForRows = AppUtils.splitSequence(photosHeaderMap.toIntArray(), rowsCount)
                var count = 0
                mapForRows.forEachIndexed { indexRow: Int, list: IntArray ->
                    if (list.isNotEmpty()) {
                        // count is the top offset of the current row: the heights of earlier rows
                        // plus one border before each later row, e.g. 390 + 6 = 396 px for the
                        // second row when border is 6 px.
                        if (indexRow > 0) count += border

                        var listWidth = 0
                        list.forEach { id ->
                            val photo = photosMap.get(id, mutableListOf())[0]
                            val photoAspectRatio = photo.getPhotoAspectRatio()
                            listWidth += (maxPhotoHeight * photoAspectRatio).toInt()
                        }
                        // The leftover width less the gaps is spread evenly, e.g. (1080 - 1000 - 2 * 4) / 3 = 24 px
                        // each. It is negative when the row overflows, which shrinks every cell.
                        val sub = (columnWidth - listWidth - border * (list.size - 1)) / list.size
                        val photoHeight = maxPhotoHeight

                        var shift = 0
                        list.forEachIndexed { indexList: Int, id: Int ->
                            val photo = photosMap.get(id, mutableListOf()).removeAt(0)
                            val photoAspectRatio = photo.getPhotoAspectRatio()
                            val photoWidth = (photoHeight * photoAspectRatio).toInt()
                            val width = sub + photoWidth

                            val photoLayout = View.inflate(layout.context, R.layout.photo_selection_item, null)
                            val photoView = photoLayout.findViewById<ImageView>(R.id.photo)
                            val photoSelect = photoLayout.findViewById<CheckBox>(R.id.checkbox)
                            // Cells are placed inside the FrameLayout by top-left margins: shift
                            // moves across the row and count moves down the rows.
                            val frameLayoutParams = FrameLayout.LayoutParams(width, photoHeight, Gravity.TOP or Gravity.LEFT)
                            // shift is this cell's left edge: the widths of earlier cells plus one
                            // border before each cell after the first.
                            if (indexList > 0) shift += border
                            frameLayoutParams.setMargins(shift, count, 0, 0)
                            photoLayout.layoutParams = frameLayoutParams

                            photoView.layoutParams = ConstraintLayout.LayoutParams(width, photoHeight)

                            shift += width

                            var builder = glide.asDrawable()
                            // When blurred photos are on, the first listed size loads as a
                            // blurred, center-cropped thumbnail that shows until the sized image
                            // arrives; clone() keeps the thumbnail settings off the main request.
                            if (photoView.context.isBlurredPhotosEnabled()) {
                                val previewPhoto = photo.src.firstOrNull()
                                val previewSrc = previewPhoto?.src
                                if (!previewSrc.isNullOrEmpty()) {
                                    builder = builder.thumbnail(
                                        builder
                                            .clone()
                                            .load(previewSrc)
                                            .transform(BlurTransformation(1), CenterCrop())
                                    )
                                }
                            }
                            // The size is picked for this cell's width; with no usable url, no
                            // image is loaded into the view here.
                            val reducedPhoto = pickPhotoSize(width, photo.src)
                            val url = reducedPhoto?.src
                            if (!url.isNullOrEmpty()) {
                                builder.load(url)
                                    .placeholder(placeholderColor)
                                    .centerInside()
                                    .into(photoView)
                            }
                            // The index popped here belongs to the photo popped above, since both
                            // lists were filled in the same order.
                            val photoIdx = photoLayoutMap.get(id, mutableListOf()).removeAt(0)
                            val mainPhoto = items[photoIdx]
                            // sourceMode 0 keys the photo by its smallest size and other modes by
                            // its largest; a missing size gives an empty url.
                            val kbPhotoUrl = when (sourceIsFile) {
                                0 -> mainPhoto.src?.smallestPhotoSize()?.src
                                else -> mainPhoto.src?.getLargestPhotoSize()?.src
                            } ?: ""
                            val kbPhoto = KeyboardVKPhoto(
                                mainPhoto.id.toLong(),
                                kbPhotoUrl,
                                mainPhoto
                            )
                            var isSelected = false
                            // The same kbPhoto object is used to check selection here and to
                            // toggle it on click, so both use one key.
                            selectionCoordinator?.let { sc ->
                                isSelected = sc.isSelected(kbPhoto, adapterPosition)
                            }
                            photoSelect.isChecked = isSelected
                            photoLayout.setOnClickListener { v: View? ->
                                handleSelectionClick(selectionCoordinator, kbPhoto, this, v)
                            }

                            layout.addView(photoLayout)
                        }
                        // The next row starts below this one; its border is added when that next
                        // non-empty row begins.
                        count += photoHeight
                    }
                }
            }
        }

        /**
         * Number of photos on the page, capped at six: 14 items on page 2 give min(14 - 12, 6) =
         * 2. The result is negative for pages past the end and zero for a null list.
         */
        fun countOnPage(items: List<Photo>?, page: Int): Int {
            items?.let {
                val size = it.size
                val start = page * 6
                return minOf(size - start, 6)
            }
            return 0
        }

        /**
         * Exclusive end index of the page, start plus the count: page 1 of 14 items ends at 6 + 6
         * = 12.
         */
        fun pageEnd(items: List<Photo>?, page: Int): Int {
            items?.let {
                val size = it.size
                val start = page * 6
                return start + minOf(size - start, 6)
            }
            return 0
        }

        private fun handlePhotoClick(
            selectionCoordinator: SelectionCoordinator<*, KeyboardVKPhoto>?,
            photo: Photo,
            view: View,
            viewHolder: PhotoViewHolder,
            v: View?
        ) {
            // Builds the key the same way as the single-photo branch of bind, so toggling flips
            // the state that bind reads.
            selectionCoordinator?.toggle(
                KeyboardVKPhoto(
                    photo.id.toLong(),
                    pickPhotoSize(
                        AppUtils.dpToPx(
                            view.context,
                            view.context.resources.getDimension(R.dimen.photo_attachment_preview_height)
                        ),
                        photo.src
                    )?.src
                        ?: "",
                    photo
                ), viewHolder.adapterPosition
            )
        }

        private fun handleSelectionClick(
            selectionCoordinator: SelectionCoordinator<*, KeyboardVKPhoto>?,
            kbPhoto: KeyboardVKPhoto,
            viewHolder: PhotoViewHolder,
            v: View?
        ) {
            // With no coordinator the click does nothing; adapterPosition is read at click time,
            // so it follows the row if it has moved since binding.
            selectionCoordinator?.toggle(kbPhoto, viewHolder.adapterPosition)
        }

    }

}
