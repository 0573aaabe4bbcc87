/*
 * Fetches Play review info ahead of time so a later call can get it without waiting. preWarmReview
 * starts at most one request unless disableReview was called. obtainReviewInfo returns that
 * request's result only if it has already finished, and clears it.
 */
package fragment.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import com.google.android.play.core.ktx.requestReview

class ReviewViewModel : ViewModel() {

    private var reviewDisabled = false
    lateinit var reviewManager: ReviewManager
    private var pendingReviewInfo: Deferred<ReviewInfo>? = null

    fun disableReview() {
        reviewDisabled = true
    }

    suspend fun obtainReviewInfo(): ReviewInfo? {
        // Main.immediate runs the check and reset on the main thread, without redispatching when
        // the caller is already there.
        return withContext(Dispatchers.Main.immediate) {
            var result: ReviewInfo? = null

            // A request still running is left pending and null is returned; this never waits.
            if (pendingReviewInfo?.isCompleted == true) {
                // A request that failed also counts as cancelled, so it gives null rather than
                // throwing.
                if (pendingReviewInfo?.isCancelled == false) {
                    result = pendingReviewInfo?.getCompleted()
                }
                // Clearing the finished request lets the next preWarmReview start a new one, so
                // each result is handed out once.
                pendingReviewInfo = null
            }

            return@withContext result
        }
    }

    fun preWarmReview() {
        // Disabling only blocks new requests; one already pending can still be returned.
        if (!reviewDisabled && pendingReviewInfo == null) {
            pendingReviewInfo = viewModelScope.async { reviewManager.requestReview() }
        }
    }

}
