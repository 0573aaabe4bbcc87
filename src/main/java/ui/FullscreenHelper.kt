/*
 * Switches an activity's window in and out of fullscreen through window flags, and shows or hides
 * a toolbar to match.
 */
package ui

import android.app.Activity
import android.view.View
import android.view.WindowManager

object FullscreenHelper {

    /**
     * Fullscreen hides the status bar and the toolbar; leaving it shows both again.
     */
    fun setFullscreenState(activity: Activity, toolbar: View?, fullscreen: Boolean) {
        val window = activity.window
        if (fullscreen) {
            // Each branch first clears the opposite flag, because FLAG_FORCE_NOT_FULLSCREEN
            // overrides FLAG_FULLSCREEN while it is set.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // A null toolbar is skipped and only the window changes.
            toolbar?.visibility = View.GONE
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            toolbar?.visibility = View.VISIBLE
        }
    }
}
