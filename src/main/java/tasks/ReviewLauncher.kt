/*
 * Starts the Play in-app review flow for the activity, using a ReviewInfo the caller already
 * holds.
 */
package tasks

import android.app.Activity
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager

object ReviewLauncher {

    fun launch(manager: ReviewManager, activity: Activity, info: ReviewInfo) {
        manager.launchReviewFlow(activity, info)
    }
}
