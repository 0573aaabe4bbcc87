/*
 * Shows a link card with an optional photo, a title, the URL and a rounded background with a
 * tinted stroke. bind measures the available width once, asks pickPhotoSize for a fitting photo,
 * sizes and loads it through Glide, sets texts and colors, and makes the whole card open the link.
 * onPhoto switches between black or white contrast colors and the selected color.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.glide.ImageRequestOptions
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isDarkTextColor
import app.kontakt.extensions.openUrl
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Link
import com.bumptech.glide.RequestManager

class LinkPreviewView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): ConstraintLayout(context, attrs, defStyle) {

    private val previewImage: ImageView
    private val titleView: TextView
    private val urlView: TextView
    /**
     * Starts at 100, which bind treats as unmeasured and replaces with the screen width minus
     * twice each edge margin.
     */
    var layoutWidth = 100
    var horizontalMargin = 32

    init {
        val view = inflate(context, R.layout.view_post_link, this)

        previewImage = view.findViewById(R.id.linkPreview)
        titleView = view.findViewById(R.id.linkTitle)
        urlView = view.findViewById(R.id.linkUrl)

        setBackgroundResource(R.drawable.rounded_link)
    }

    fun bind(onPhoto: Boolean, link: Link, glide: RequestManager) {
        // width for photo && margins
        if (layoutWidth == 100) {
            val displayMetrics = resources.displayMetrics
            layoutWidth = displayMetrics.widthPixels - resources.getDimensionPixelSize(R.dimen.left_edge_margin) * 2 - resources.getDimensionPixelSize(R.dimen.right_edge_margin) * 2
        }

        val size = app.kontakt.extensions.pickPhotoSize(layoutWidth, link.photo?.src)
        val width = size?.width ?: 0
        val height = size?.height ?: 0
        val photoUrl = size?.src ?: ""

        // The photo shows only when a size was picked with a non-empty URL and non-zero
        // dimensions; otherwise the image is GONE.
        if (size != null && photoUrl.isNotEmpty() && width != 0 && height != 0) {
            previewImage.visibility = View.VISIBLE

            // A photo narrower than the card keeps its size; a wider one is scaled to the card
            // width with integer math, e.g. 1200x800 on a 900 px card gets height 800*900/1200 =
            // 600.
            if (layoutWidth > width) {
                if (width != 0 && height != 0) {
                    previewImage.layoutParams.width = width
                    previewImage.layoutParams.height = height
                }
            } else {
                val resizeHeight = height * layoutWidth / width
                if (layoutWidth != 0 && resizeHeight != 0) {
                    previewImage.layoutParams.width = layoutWidth
                    previewImage.layoutParams.height = resizeHeight
                }
            }

            glide.load(photoUrl)
                    .apply(ImageRequestOptions.defaultOptions())
                    .into(previewImage)
        } else {
            previewImage.visibility = View.GONE
        }

        // An empty title falls back to the generic link string.
        titleView.text = if (link.title.isNotEmpty()) link.title else context.getString(R.string.link)
        urlView.text = link.url

        isClickable = true
        isFocusable = true
        setOnClickListener { view -> openLink(link, this, view) }

        val color = when {
            onPhoto && isDarkTextColor(context) -> Color.BLACK
            onPhoto -> Color.WHITE
            else -> context.getSelectedColor()
        }

        // On a photo the URL uses the title color with alpha scaled by 0.5; off a photo both texts
        // keep their layout colors.
        if (onPhoto) {
            val urlColor = app.util.AppUtils.scaleColorAlpha(color, 0.5f)
            titleView.setTextColor(color)
            urlView.setTextColor(urlColor)
        }

        // mutate keeps the stroke change from tinting other views sharing this drawable's state; a
        // background that is not a GradientDrawable gets no stroke.
        background?.mutate().let {
            if (it is GradientDrawable) {
                it.setStroke(context.resources.getDimension(R.dimen.post_stroke_width).toInt(), color)
            }
        }
    }

    override fun hasOverlappingRendering(): Boolean = false

    private fun openLink(link: Link, view: LinkPreviewView, viewClick: View) {
        (link.url ?: "").openUrl(view.context)
    }
}
