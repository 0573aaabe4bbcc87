/*
 * Wraps another drawable so that it draws scaled while keeping its alpha, color filter, opacity
 * and bounds. The child is registered as a callback in init, so its redraw and frame requests go
 * through this wrapper. Start and stop are forwarded only when the child is Animatable. The canvas
 * scale is saved and restored around each draw, so it never reaches later drawing on the same
 * canvas.
 */
package app.drawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import kotlin.math.roundToInt

/**
 * Draws the child scaled about the canvas origin. Intrinsic size is scaled by the same factors,
 * but bounds are passed through unchanged. The child's redraw and frame requests go on to this
 * drawable's own callback.
 */
class ScaledDrawable(
    private val child: Drawable,
    private val scaleX: Float,
    private val scaleY: Float
) : Drawable(), Animatable, Drawable.Callback {

    /**
     * Uses the same factor on both axes, so the child's aspect ratio is kept.
     */
    constructor(child: Drawable, scale: Float) : this(child, scale, scale)

    init {
        // Without this registration, the child's invalidate and schedule calls would not reach
        // whatever hosts this wrapper, and animated children would never repaint.
        child.callback = this
    }

    override fun invalidateDrawable(who: Drawable) {
        invalidateSelf()
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
        scheduleSelf(what, `when`)
    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        unscheduleSelf(what)
    }

    override fun draw(canvas: Canvas) {
        // Restoring to the saved count in finally undoes the scale even if the child throws.
        val restoreCount = canvas.save()
        try {
            // Scaling is about (0,0), not the bounds, so offsets scale too: at 2x, a child whose
            // bounds start at left=10 draws from x=20.
            canvas.scale(scaleX, scaleY)
            child.draw(canvas)
        } finally {
            canvas.restoreToCount(restoreCount)
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        child.bounds = bounds
    }

    override fun setAlpha(alpha: Int) {
        child.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        child.colorFilter = colorFilter
    }

    override fun getOpacity(): Int {
        return child.opacity
    }

    override fun getIntrinsicWidth(): Int {
        // -1 means the child has no intrinsic size and is passed through unscaled; otherwise 24 at
        // 1.5x rounds to 36.
        return if (child.intrinsicWidth == -1) -1 else (child.intrinsicWidth * scaleX).roundToInt()
    }

    override fun getIntrinsicHeight(): Int {
        return if (child.intrinsicHeight == -1) -1 else (child.intrinsicHeight * scaleY).roundToInt()
    }

    /**
     * When the child is not Animatable, start and stop do nothing and isRunning reports false.
     */
    override fun start() {
        if (child is Animatable) {
            child.start()
        }
    }

    override fun stop() {
        if (child is Animatable) {
            child.stop()
        }
    }

    override fun isRunning(): Boolean {
        return child is Animatable && child.isRunning
    }

}
