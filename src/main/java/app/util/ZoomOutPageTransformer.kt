/*
 * Zoom-out page animation. Pages within one page width of centre shrink to no less than 85% and
 * fade toward half opacity, while pages further away are hidden.
 */
package app.util

import android.view.View
import androidx.viewpager.widget.ViewPager

class ZoomOutPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(view: View, position: Float) {
        val pageWidth = view.width
        val pageHeight = view.height

        if (position < -1) {
            view.alpha = 0f
        } else if (position <= 1) {
            val MIN_SCALE = 0.85f
            // At position 0.1 the scale is 0.9 and the alpha is (0.05/0.15)*0.5+0.5 ≈ 0.67. From
            // |position| 0.15 outward, the scale stays at 0.85 and the alpha at 0.5.
            val scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position))
            val vertMargin = pageHeight * (1 - scaleFactor) / 2
            val horzMargin = pageWidth * (1 - scaleFactor) / 2

            view.translationX = if (position < 0) {
                horzMargin - vertMargin / 2
            } else {
                -horzMargin + vertMargin / 2
            }

            view.scaleX = scaleFactor
            view.scaleY = scaleFactor

            view.alpha = ((scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - 0.5f) + 0.5f).toFloat()

        } else {
            view.alpha = 0f
        }
    }
}
