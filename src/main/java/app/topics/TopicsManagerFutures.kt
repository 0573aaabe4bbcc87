/*
 * Wraps the suspending TopicsManager.getTopics in a Guava ListenableFuture for callers that cannot
 * use coroutines. create obtains a TopicsManager and returns null when none is available.
 * Otherwise each getTopicsAsync call starts its own async coroutine on the main dispatcher and
 * converts the Deferred with asListenableFuture.
 */
package app.topics

import android.content.Context
import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest
import androidx.privacysandbox.ads.adservices.topics.GetTopicsResponse
import androidx.privacysandbox.ads.adservices.topics.TopicsManager
import com.google.common.util.concurrent.ListenableFuture
import futures.asListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

abstract class TopicsManagerFutures {

  abstract fun getTopicsAsync(
    request: GetTopicsRequest
  ): ListenableFuture<GetTopicsResponse>

  private class Api33Ext4JavaImpl(
    private val mTopicsManager: TopicsManager
  ) : TopicsManagerFutures() {

    override fun getTopicsAsync(
      request: GetTopicsRequest
    ): ListenableFuture<GetTopicsResponse> {
      val scope = CoroutineScope(Dispatchers.Main)
      return scope.async {
        mTopicsManager.getTopics(request)
      }.asListenableFuture()
    }
  }

  companion object {
    @JvmStatic
    fun create(context: Context): TopicsManagerFutures? {
      // obtain returns null when the Topics API is unsupported, so callers must check create's
      // result for null.
      val mTopicsManager: TopicsManager? = TopicsManager.obtain(context)
      return if (mTopicsManager != null) {
        Api33Ext4JavaImpl(mTopicsManager)
      } else {
        null
      }
    }
  }
}
