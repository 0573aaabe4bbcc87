/*
 * Draws a continuously redrawn loading ring made of an optional full-circle track and a rotating
 * arc whose length grows with elapsed time. draw records the frame timestamps and sizes the arc
 * bounds. drawSpinner then advances the angle and sweep by the time since the previous frame.
 * Finally, draw invalidates itself, so the animation continues for as long as the drawable is
 * drawn.
 */
package app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.content.ContextCompat.getColor
import app.util.AppUtils
import com.alsarex.kontakt.R

class SpinnerDrawable(context: Context): BorderDrawable() {
    private var trackColor: Int = 0
    private var level: Float = 1.0f
    private var angle: Float = 0.0f
    private val arcBounds: RectF = RectF()
    private var strokeWidth: Float = 4.5f
    private val arcPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trackPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var sweep: Float = 0.036f
    private var color: Int = Color.WHITE
    private var lastTime: Long = 0
    private var currentTime: Long = 0

    init {
        arcPaint.style = Paint.Style.STROKE
        arcPaint.strokeCap = Paint.Cap.ROUND
        arcPaint.strokeWidth = strokeWidth
        arcPaint.color = this.color
        lastTime = System.currentTimeMillis()
        // Both timestamps start at construction, so the first frame's interval is the time from
        // construction to the first draw.
        currentTime = System.currentTimeMillis()
        this.initPaints(context)
    }

    private fun drawSpinner(canvas: Canvas, level: Float, color: Int) {
        val currentAngle: Float
        if (trackColor != 0) {
            with(canvas) {
                drawArc(arcBounds, 0f, +360f, false, trackPaint)
            }
        }

        // Rotation and sweep both advance with the time elapsed since the previous frame
        val interval = this.currentTime - this.lastTime
        // Rotation is 0.07 degrees per millisecond, so a 16 ms frame turns the arc by 1.12
        // degrees. The modulo keeps the angle below 360.
        this.angle = (this.angle + interval.toFloat() * 0.07f) % 360f
        currentAngle = this.angle

        this.sweep += interval.toFloat() * 0.2f
        // Sweep grows by 0.2 degrees per millisecond and is never reset, so after about 1.7
        // seconds of frames it stays capped at 342 degrees.
        val actualArc = minOf(this.sweep, 340f + 2f)


        with(canvas) {
            // Offsetting by -90 starts the arc at the top of the circle, since 0 degrees lies at
            // three o'clock.
            drawArc(arcBounds, currentAngle + -90f, actualArc, false, arcPaint)
        }


    }

    override fun draw(canvas: Canvas) {
        this.lastTime = this.currentTime
        this.currentTime = System.currentTimeMillis()
        // progress acts as the radius around half the bounds' width and height; initPaints sets it
        // to 26dp in pixels.
        arcBounds.set(
                bounds.width() / 2f - progress,
                bounds.height() / 2f - progress,
                bounds.width() / 2f + progress,
                bounds.height() / 2f + progress
        )

        this.drawSpinner(canvas, level, shadowColor)
        invalidateSelf()
    }

    fun initPaints(context: Context) {
        this.progress = AppUtils.dpIntToPx(context, 26)
        val thickness: Float = AppUtils.dpToPx(context, strokeWidth).toFloat()
        this.trackColor = getColor(context, R.color.transparent_grey)
        trackPaint.style = Paint.Style.STROKE
        trackPaint.strokeCap = Paint.Cap.ROUND
        // The dp-converted thickness replaces the raw 4.5 px width set in init.
        arcPaint.strokeWidth = thickness
        arcPaint.isAntiAlias = true
        trackPaint.color = this.trackColor
        trackPaint.strokeWidth = thickness
        trackPaint.isAntiAlias = true
    }

    override fun onLevelChange(level: Int): Boolean {
        this.level = level.toFloat()
        invalidateSelf()
        return true
    }
}
