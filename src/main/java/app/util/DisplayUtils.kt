/*
 * Converts dp to pixels and reads system bar heights from platform dimension resources.
 */
package app.util

import android.content.Context

object DisplayUtils {

    fun dpToPx(context: Context, dp: Float): Float {
        val density = context.resources.displayMetrics.density
        // The added 0.5 makes a later toInt round to nearest. For example, 56dp at density 2.75
        // gives 154.5, which truncates to 154.
        return dp * density + 0.5f
    }

    fun getStatusBarHeight(context: Context): Int {
        val res = context.resources
        val resId = res.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) res.getDimensionPixelSize(resId) else 0
    }

    fun getActionBarHeight(context: Context): Int {
        val res = context.resources
        val resId = res.getIdentifier("action_bar_size", "dimen", "android")
        return if (resId > 0) res.getDimensionPixelSize(resId) else dpToPx(context, 56f).toInt()
    }

}
