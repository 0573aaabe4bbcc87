/*
 * Adds a selection mode to a video list. While the mode is on, each video row uses a layout with a
 * checkbox and is bound here; other positions, and the normal mode, fall back to VideoAdapter. The
 * optional SelectionCoordinator holds the selected state. Each row asks it whether its video is
 * selected and toggles that state on click, passing a KeyboardVKVideo built from the video, its id
 * and a preview URL.
 */
package com.alsarex.kontakt.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.formatDuration
import app.util.GlideHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.Video
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.quavito.flexinput.model.KeyboardVKVideo
import com.quavito.flexinput.utils.SelectionCoordinator

class VideoSelectionAdapter : VideoAdapter {

    /**
     * Stays null when the single-argument constructor is used; rows then show unchecked and clicks
     * change nothing.
     */
    private var selection: SelectionCoordinator<*, KeyboardVKVideo>? = null
    private var selectionMode = false

    /**
     * Stores the value returned by bind, not the coordinator passed in.
     */
    constructor(selectionCoordinator: SelectionCoordinator<*, KeyboardVKVideo>, glide: RequestManager) : this(glide) {
        selection = selectionCoordinator.bind(this)
    }

    constructor(glide: RequestManager) : super(glide)

    override fun getItemViewType(position: Int): Int {
        // Positions past the items belong to the base class and never get the selectable type.
        if (position >= items.size) {
            return super.getItemViewType(position)
        }

        // 607 is the view type of a selectable video item
        return if (selectionMode) {
            607
        } else {
            super.getItemViewType(position)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is VideoViewHolder -> {
                // Hard cast: in selection mode, each element at a bound position must be a Video.
                holder.bind(items[position] as Video, selection)
            }
            else -> super.onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 607) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.video_selection_item, parent, false)
            return VideoViewHolder(view, glide)
        }
        return super.onCreateViewHolder(parent, viewType)
    }

    /**
     * Only getItemViewType reads this flag, so rows already on screen keep their type until their
     * type is requested again.
     */
    fun setSelectionMode(mode: Boolean) {
        selectionMode = mode
    }

    class VideoViewHolder(private val view: View, private val glide: RequestManager) : RecyclerView.ViewHolder(view) {

        private var titleView: TextView = view.findViewById(R.id.title)
        private var subtitleView: TextView = view.findViewById(R.id.subtitle)
        private var viewsView: TextView = view.findViewById(R.id.views)
        private var durationView: TextView = view.findViewById(R.id.durationText)
        private var coverView: ImageView = view.findViewById(R.id.videoCover)
        private var checkbox: CheckBox = view.findViewById(R.id.checkbox)

        init {
            // Clears the padding and margins of the inflated layout; the margin step is skipped
            // when the layout params have no margins.
            view.setPadding(0, 0, 0, 0)

            (view.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(0, 0, 0, 0)
        }

        fun bind(item: Video, selection: SelectionCoordinator<*, KeyboardVKVideo>?) {

            val context = coverView.context
            val titleTextColor: Int
            val descriptionColor: Int
            val placeholderColor: Int
            // Reads theme colours with grey fallbacks; the placeholder is read as a resource id
            // for Glide, and the TypedArray is recycled once it has been read.
            context.theme.obtainStyledAttributes(
                intArrayOf(R.attr.mainTextColor, R.attr.descriptionColor, R.attr.placeholderColor)
            )
                .also {
                    titleTextColor = it.getColor(0, ContextCompat.getColor(context, R.color.grey_700))
                    descriptionColor = it.getColor(1, ContextCompat.getColor(context, R.color.grey_700))
                    placeholderColor = it.getResourceId(2, R.color.grey_300)
                    it.recycle()
                }

            // Source size of the chosen preview, used for the cover's aspect ratio
            var photoWidth = 640
            var photoHeight = 480
            var largestPhotoUrl: String? = null
            // Picks the largest non-empty preview, trying 640, then 320, then 130; if all are
            // empty, the URL stays null and the size stays 640 by 480.
            if (!item.photo_640.isEmpty()) {
                largestPhotoUrl = item.photo_640
            } else if (!item.photo_320.isEmpty()) {
                largestPhotoUrl = item.photo_320
                photoWidth = 320
                photoHeight = 240
            } else if (!item.photo_130.isEmpty()) {
                largestPhotoUrl = item.photo_130
                photoWidth = 130
                photoHeight = 98
            }

            // Uses the reverse order, smallest non-empty preview first; this URL only goes into
            // KeyboardVKVideo, and becomes an empty string when no preview exists.
            var middlePhotoUrl: String? = null
            if (item.photo_130.isNotEmpty()) {
                middlePhotoUrl = item.photo_130
            } else if (item.photo_320.isNotEmpty()) {
                middlePhotoUrl = item.photo_320
            } else if (item.photo_640.isNotEmpty()) {
                middlePhotoUrl = item.photo_640
            }

            titleView.text = item.title

            val owner = item.owner
            // A user gives a full name, a group gives its name and any other owner gives an empty
            // string, which hides the subtitle below.
            val ownerName: CharSequence? = when (owner) {
                is User -> (item.owner as User).fullName()
                is Group -> (item.owner as Group).name
                else -> ""
            }

            if (ownerName.isNullOrEmpty()) {
                subtitleView.visibility = View.GONE
            } else {
                subtitleView.visibility = View.VISIBLE
                subtitleView.text = ownerName
            }

            viewsView.text = item.formattedViewsCountString(viewsView.context)

            titleView.setTextColor(titleTextColor)
            subtitleView.setTextColor(descriptionColor)
            viewsView.setTextColor(descriptionColor)

            val radius = titleView.context.let { GlideHelper.getPhotoPlaceholderRadius(it).toInt() }
            glide.load(largestPhotoUrl)
                .transform(CenterCrop(), RoundedCorners(radius))
                .placeholder(placeholderColor)
                .into(coverView)

            // The cover is a third of the screen wide, and its height keeps the preview's ratio,
            // with the multiplication done first: on a 1080-pixel screen with the 320 by 240
            // preview, the width is 360 and the height is 240 * 360 / 320 = 270.
            val coverWidth = coverView.context.resources.displayMetrics.widthPixels / 3
            val coverHeight = photoHeight * coverWidth / photoWidth

            val params = ConstraintLayout.LayoutParams(coverWidth, coverHeight)
            coverView.layoutParams = params

            durationView.text = formatDuration(item.duration)

            // Unchecked when there is no coordinator; the KeyboardVKVideo is built again in the
            // click handler from the same id, URL and video.
            checkbox.isChecked = selection?.isSelected(KeyboardVKVideo(item.id, middlePhotoUrl ?: "", item), adapterPosition) ?: false
            view.setOnClickListener {
                // adapterPosition is read when the click happens, not when the row is bound.
                selection?.toggle(KeyboardVKVideo(item.id, middlePhotoUrl ?: "", item), adapterPosition)
            }
        }
    }
}
