/*
 * Slides views vertically with short property animations. Hiding moves a view up by its own height
 * on an accelerating curve and marks it GONE. Showing returns it to its resting position on a
 * decelerating curve and marks it VISIBLE. The Async variants post the same work through
 * Activity.runOnUiThread, so they can be called from any thread. A null view is ignored.
 */
package app.util

import android.app.Activity
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

object AnimationHelper {

    private fun hideOnUiThread(view: View?) {
        hideView(view)
    }

    private fun showOnUiThread(view: View?) {
        showView(view)
    }

    fun hideAsync(activity: Activity, view: View?) {
        activity.runOnUiThread { hideOnUiThread(view) }
    }

    fun hideView(view: View?) {
        if (view != null) {
            // The target is minus the current height, so a 100 px tall view ends 100 px above its
            // layout position; a view not yet laid out has height 0 and does not move.
            view.animate().translationY(-view.height.toFloat()).setInterpolator(AccelerateInterpolator()).setDuration(200).start()
            view.visibility = View.GONE
        }
    }

    fun showAsync(activity: Activity, view: View?) {
        activity.runOnUiThread { showOnUiThread(view) }
    }

    fun showView(view: View?) {
        if (view != null) {
            view.animate().translationY(0f).setInterpolator(DecelerateInterpolator()).setDuration(240).start()
            view.visibility = View.VISIBLE
        }
    }

    fun setVisibleAsync(activity: Activity, view: View?, visible: Boolean) {
        when (visible) {
            false -> showAsync(activity, view)
            else -> hideAsync(activity, view)
        }
    }

    fun setVisible(view: View?, visible: Boolean) {
        when (visible) {
            false -> showView(view)
            else -> hideView(view)
        }
    }

}
