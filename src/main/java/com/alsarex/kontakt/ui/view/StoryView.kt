/*
 * A circular story avatar. loadImage loads a circle-cropped image through Glide with a round
 * placeholder in the theme's placeholder colour. dispatchDraw paints a ring in the selected colour
 * over the image when strokeEnabled is set. The ring's colour and width are read once at
 * construction, so a later theme change does not update an existing view.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import app.kontakt.extensions.getSelectedColor
import com.alsarex.kontakt.R
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class StoryView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val strokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var strokeColor = context.getSelectedColor()
    private var strokeWidth = resources.getDimensionPixelSize(R.dimen.story_stroke_width)
    private var strokeEnabled = false

    override fun hasOverlappingRendering(): Boolean = false

    init {
        strokePaint.isAntiAlias = true
        strokePaint.color = strokeColor
        strokePaint.strokeWidth = strokeWidth.toFloat()
        strokePaint.style = Paint.Style.STROKE
    }

    private companion object {
        /**
         * Shared by every StoryView; each loadImage call builds a new drawable and replaces the
         * stored one.
         */
        private lateinit var circularPlaceholder: Drawable
    }

    private fun drawRing(canvas: Canvas) {
        // The radius is half the width minus half the stroke, which keeps the stroke inside the
        // bounds. Width 100 and stroke 4 give radius 48, painting from 46 to 50. Only the width
        // sets the radius, so the ring fits a square view.
        canvas.drawCircle(
                width / 2.toFloat(),
                height / 2.toFloat(),
                (width / 2.toFloat() - strokeWidth / 2.toFloat()),
                strokePaint
        )
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The ring is drawn after the content so it lies on top of the image.
        super.dispatchDraw(canvas)
        if (strokeEnabled) {
            drawRing(canvas)
        }
    }

    fun loadImage(enabled: Boolean, glide: RequestManager, url: String?) {
        val typedArray = context.theme.obtainStyledAttributes(intArrayOf(R.attr.placeholderColor))
        // Falls back to grey_300 when the theme does not define placeholderColor. The array is
        // recycled only after this read. The colour fills a one-pixel bitmap drawn as a circle (a
        // colour is no image to decode).
        val placeholderColor = typedArray.getColor(0, ContextCompat.getColor(context, R.color.grey_300))
        val placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(placeholderColor) }
        typedArray.recycle()
        circularPlaceholder = RoundedBitmapDrawableFactory.create(context.resources, placeholderBitmap).apply { isCircular = true }
        glide.load(url)
            .circleCrop()
            .placeholder(circularPlaceholder)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(this)

        // invalidate redraws at once, so the ring appears or disappears now. setup only sets the
        // flag, which takes effect at the next draw.
        strokeEnabled = enabled
        invalidate()
    }

    fun setup(enabled: Boolean) {
        strokeEnabled = enabled
    }

}
