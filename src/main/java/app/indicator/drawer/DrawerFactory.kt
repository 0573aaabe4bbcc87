/*
 * Picks the ItemDrawer implementation that matches the style variant.
 */
package app.indicator.drawer

import qe.IndicatorStyle
import qe.StyleParams

fun createDrawer(style: StyleParams): ItemDrawer {
    // Used as an expression with no else branch, so every new IndicatorStyle variant needs a
    // branch here.
    return when (style.indicatorStyle) {
        is IndicatorStyle.RoundRectStyle -> RoundRectItemDrawer(style)
        is IndicatorStyle.CircleStyle -> CircleItemDrawer(style)
    }
}
