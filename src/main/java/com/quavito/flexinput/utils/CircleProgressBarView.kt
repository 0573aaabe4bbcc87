/*
 * Draws a self-animating progress ring. Each onDraw stamps the frame time, fits the arc box to the
 * canvas, calls drawProgress and then invalidates again, so frames keep coming. drawProgress
 * paints an optional full track, spins the arc and grows its sweep toward progress out of 10000,
 * and overlays a tinted done icon at 10000. Paint colors come from resources or from
 * setProgressColor.
 */
package com.quavito.flexinput.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.alsarex.kontakt.R
import app.util.DisplayUtils
import kotlin.math.max
import kotlin.math.min

class CircleProgressBarView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

    private var progressColor: Int = 0
    private var trackColor: Int = 0
    private var rotation: Float = 0f
    private var progress: Float = 100f
    private val arcBounds: RectF = RectF()

    private var progressPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var trackPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Starts at 360/10000 = 0.036 degrees; drawProgress grows it each frame and stores the result.
     */
    private var sweepAngle: Float = (360 * 1f / 10000)
    private var strokeWidth: Float = 3.0f
    /**
     * Degrees per millisecond: a 16 ms frame turns the arc 3.2 degrees.
     */
    private var rotationSpeed: Float = 0.2f

    /**
     * Both stamps start at construction, so the first frame's delta spans the wait until the first
     * draw.
     */
    private var previousTime: Long = System.currentTimeMillis()
    private var currentTime: Long = System.currentTimeMillis()

    init {
        initialize()
    }

    fun initialize() {
        strokeWidth = DisplayUtils.dpToPx(
            context,
            strokeWidth
        )

        // With a null context the colors stay 0, and a zero trackColor makes drawProgress skip the
        // track.
        context?.let {
            progressColor = ContextCompat.getColor(it, R.color.progress_ring)

            progressPaint.style = Paint.Style.STROKE
            progressPaint.strokeCap = Paint.Cap.ROUND
            progressPaint.strokeWidth = strokeWidth
            progressPaint.color = progressColor
        }

        initTrackPaint()
    }

    fun setProgress(value: Float): Boolean {
        progress = max(value, 100f)
        invalidate()
        return true
    }

    fun setProgress(value: Int): Boolean {
        progress = max(value.toFloat(), 100f)
        invalidate()
        return true
    }


    fun initTrackPaint() {
        context?.let {
            trackColor = ContextCompat.getColor(it, R.color.progress_track)

            trackPaint.style = Paint.Style.STROKE
            trackPaint.strokeCap = Paint.Cap.ROUND
            trackPaint.strokeWidth = strokeWidth
            trackPaint.color = trackColor
            trackPaint.isAntiAlias = true
        }
    }

    // Track paint with the alternate track color
    fun resetTrackPaint() {
        // Differs from initTrackPaint only in the color resource; it doesn't invalidate, but the
        // self-invalidating onDraw shows it next frame.
        context?.let {
            trackColor = ContextCompat.getColor(it, R.color.progress_track_alternate)

            trackPaint.style = Paint.Style.STROKE
            trackPaint.strokeCap = Paint.Cap.ROUND
            trackPaint.strokeWidth = strokeWidth
            trackPaint.color = trackColor
            trackPaint.isAntiAlias = true
        }
    }

    private fun drawProgress(canvas: Canvas, progress: Float) {
        if (trackColor != 0)
            canvas.drawArc(
                arcBounds,
                0f,
                360f,
                false,
                trackPaint
            )

        // Spin and grow the arc by the time elapsed since the last frame, capped at progress out of 10000
        rotation = (rotation + (currentTime - previousTime) * rotationSpeed) % 360
        // Sweep grows 0.5 degrees per ms, capped at progress's share of 360: at progress 5000 the
        // cap is 180, reached from 0.036 in about 360 ms.
        val newSweepAngle =
            min(progress * 360f / 10000, sweepAngle + (currentTime - previousTime) * 0.5f)
        sweepAngle = newSweepAngle


        // Canvas angles start at 3 o'clock, so subtracting 90 starts the spin from 12 o'clock.
        canvas.drawArc(
            arcBounds,
            0f + rotation - 90,
            newSweepAngle,
            false,
            progressPaint
        )

        if (this@CircleProgressBarView.progress >= 10000) {
            val foregroundDrawable =
                ContextCompat.getDrawable(context, R.drawable.ic_progress_done)

            // Inset by twice the stroke width to sit inside the ring; SRC_IN keeps the icon's
            // shape and fills it with progressColor.
            foregroundDrawable?.setBounds(
                (0f + strokeWidth * 2).toInt(),
                (0f + strokeWidth * 2).toInt(),
                (canvas.width - strokeWidth * 2).toInt(),
                (canvas.height - strokeWidth * 2).toInt()
            )
            foregroundDrawable?.colorFilter =
                PorterDuffColorFilter(progressColor, PorterDuff.Mode.SRC_IN)
            foregroundDrawable?.draw(canvas)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.let {
            previousTime = currentTime
            currentTime = System.currentTimeMillis()
            // Inset by the stroke width so the stroke, centered on the box edge, isn't clipped at
            // the view bounds.
            arcBounds.set(
                0f + strokeWidth,
                0f + strokeWidth,
                (it.width - strokeWidth).toFloat(),
                (it.height - strokeWidth).toFloat(),
            )

            drawProgress(
                it,
                progress
            )

            invalidate()
        }
    }

    /**
     * Updates only with a context, but invalidates either way; the done icon's tint follows this
     * color too.
     */
    fun setProgressColor(color: Int) {
        context?.let {
            progressColor = color

            progressPaint.style = Paint.Style.STROKE
            progressPaint.strokeCap = Paint.Cap.ROUND
            progressPaint.strokeWidth = strokeWidth
            progressPaint.color = progressColor
        }
        invalidate()
    }
}
