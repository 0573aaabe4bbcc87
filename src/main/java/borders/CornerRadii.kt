/*
 * Builds the corner radius array for a border. Its single cornerRadius is evaluated through the
 * resolver, converted to pixels by UnitUtils.toPx and copied into all eight slots, so every corner
 * gets the same x and y radius; getCornerRadii only delegates to it.
 */
package borders

import android.util.DisplayMetrics
import expressions.ExpressionResolver
import model.Border
import units.UnitUtils

private fun buildCornerRadii(
    border: Border,
    metrics: DisplayMetrics?,
    resolver: ExpressionResolver?
): FloatArray {
    val all: Long? = border.cornerRadius?.evaluate(resolver)
    val radiusPx: Float = UnitUtils.toPx(all, metrics)
    val result = FloatArray(8)
    result[0] = radiusPx
    result[1] = radiusPx
    result[2] = radiusPx
    result[3] = radiusPx
    result[4] = radiusPx
    result[5] = radiusPx
    result[6] = radiusPx
    result[7] = radiusPx
    return result
}

fun getCornerRadii(
    border: Border,
    metrics: DisplayMetrics?,
    resolver: ExpressionResolver?
): FloatArray {
    return buildCornerRadii(border, metrics, resolver)
}
