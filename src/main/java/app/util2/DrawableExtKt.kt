package app.util2

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

/**
 *
 * Convert dp into px based on screen density
 *
 * @param dp
 * @return Int px
 */
fun Context.dpToPx(dp: Int) =
    (dp.toFloat() * resources.displayMetrics.density).roundToInt()

/**
 *
 * Builds a rounded drawable with a shadow based on provided arguments.
 * The view is switched to a software layer so that the shadow is drawn.
 *
 * @param fillColor fill color of the shape
 * @param cornerRadius radius of every corner
 * @param shadowColorRes color resource of the shadow
 * @param shadowRadius blur radius of the shadow, also used for the padding
 * @param inset inset of the shape inside the layer drawable
 * @param gravity decides how the padding is distributed
 * @return the layer drawable
 */
fun View.createShadowDrawable(
    fillColor: Int,
    cornerRadius: Float,
    shadowColorRes: Int,
    shadowRadius: Float,
    inset: Int,
    gravity: Int
): Drawable {

    // Truncated, not rounded: a shadowRadius of 6.8f gives 6 pixels of padding.
    val offset: Int = shadowRadius.toInt()

    val shadowColor: Int = ContextCompat.getColor(context, shadowColorRes)

    // Eight values, an x and y radius for each of the four corners, so all corners match.
    val cornerRadii = floatArrayOf(cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius)

    val innerRadiiPaint = Paint()
    innerRadiiPaint.style = Paint.Style.FILL
    innerRadiiPaint.setShadowLayer(cornerRadius, 0f, offset.toFloat(), 0)

    val innerRadiiPadding = Rect()
    val offset2 = offset * 2
    val offset3 = offset * -1
    // Gravity picks which side gets double padding. For example, offset 4 with TOP gives left 4,
    // top 8, right 4, bottom 4, and any unlisted gravity doubles the bottom instead.
    when (gravity) {
        Gravity.TOP -> {
            innerRadiiPadding.left = offset
            innerRadiiPadding.top = offset2
            innerRadiiPadding.right = offset
            innerRadiiPadding.bottom = offset
            offset3 / 3
        }
        Gravity.BOTTOM -> {
            innerRadiiPadding.left = offset
            innerRadiiPadding.top = offset2
            innerRadiiPadding.right = offset
            innerRadiiPadding.bottom = offset
            offset / 3
        }
        Gravity.CENTER -> {
            innerRadiiPadding.left = offset
            innerRadiiPadding.top = offset
            innerRadiiPadding.right = offset
            innerRadiiPadding.bottom = offset
        }
        else -> {
            innerRadiiPadding.top = offset
            innerRadiiPadding.bottom = offset2
            innerRadiiPadding.left = offset
            innerRadiiPadding.right = offset
            offset / 3
        }
    }

    val centerPadding = ShapeDrawable()
    centerPadding.setPadding(innerRadiiPadding)
    centerPadding.paint.color = fillColor
    // The y offset is half the blur radius, so the shadow falls below the shape.
    centerPadding.paint.setShadowLayer(shadowRadius, 0f, shadowRadius / 2, shadowColor)
    // Shadow layers on shapes need software rendering, and this switches the whole view, not only
    // the drawable.
    setLayerType(View.LAYER_TYPE_SOFTWARE, centerPadding.paint)
    centerPadding.shape = RoundRectShape(cornerRadii, null, null)

    val shadowDrawable = LayerDrawable(arrayOf<Drawable>(centerPadding))
    // The same inset is applied on all four sides of the single layer.
    shadowDrawable.setLayerInset(0, inset, inset, inset, inset)

    return shadowDrawable
}
