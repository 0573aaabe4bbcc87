/*
 * Puts a count badge on a LayerDrawable icon. update reuses the CountDrawable already in the badge
 * layer, or makes a new one, then sets its count and puts it back into that layer. The drawable
 * works out its circle and text position from its bounds each time it draws.
 */
package app.badge

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import androidx.core.content.ContextCompat
import com.alsarex.kontakt.R

/**
 * Draws a count in a small circle on the badge layer of a menu icon. An empty or "0" count
 * hides the badge.
 */
object BadgeHelper {

    fun update(context: Context, icon: LayerDrawable, count: String) {
        val reuse = icon.findDrawableByLayerId(R.id.badge)
        val badge = reuse as? CountDrawable ?: CountDrawable(context)
        badge.setCount(count)
        // mutate keeps the badge change from reaching other icons loaded from the same resource.
        icon.mutate()
        icon.setDrawableByLayerId(R.id.badge, badge)
    }

    class CountDrawable(context: Context) : Drawable() {
        private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.red_500)
            style = Paint.Style.FILL
        }
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            // The density times 10 gives a text size of 10dp in pixels.
            textSize = context.resources.displayMetrics.density * 10
            textAlign = Paint.Align.CENTER
        }
        private val textRect = Rect()
        private var count = ""
        private var willDraw = false

        fun setCount(count: String) {
            this.count = count
            willDraw = count.isNotEmpty() && count != "0"
            invalidateSelf()
        }

        override fun draw(canvas: Canvas) {
            if (!willDraw) return
            val bounds = bounds
            val width = (bounds.right - bounds.left).toFloat()
            val height = (bounds.bottom - bounds.top).toFloat()
            // The radius is a quarter of the larger side. For 24x24 bounds the radius is 6,
            // centerX is 24-6-1+5=22 and centerY is 1, so the circle sits at the top-right corner
            // and reaches past the bounds.
            val radius = Math.max(width, height) / 2 / 2
            val centerX = width - radius - 1 + 5
            val centerY = radius - 5
            canvas.drawCircle(centerX, centerY, radius, badgePaint)
            textPaint.getTextBounds(count, 0, count.length, textRect)
            val textHeight = (textRect.bottom - textRect.top).toFloat()
            // Adding half the text height to the baseline centres the digits vertically in the
            // circle.
            canvas.drawText(count, centerX, centerY + textHeight / 2f, textPaint)
        }

        /**
         * Alpha and colour filters are ignored, so the badge always draws with its own paints.
         */
        override fun setAlpha(alpha: Int) {}

        override fun setColorFilter(colorFilter: ColorFilter?) {}

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.UNKNOWN
    }
}
