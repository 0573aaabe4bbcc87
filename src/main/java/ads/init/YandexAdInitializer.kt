/*
 * Starts the Yandex MobileAds SDK, suspends until its listener fires, and returns true only if
 * that happens within 15 seconds.
 */
package ads.init

import android.content.Context
import android.util.Log
import com.yandex.mobile.ads.common.MobileAds
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.suspendCancellableCoroutine

class YandexAdInitializer : AdInitializer {
    private suspend fun initializeSdk(context: Context) {
        suspendCancellableCoroutine<Unit> { continuation ->
            MobileAds.initialize(context, YandexInitListener(continuation))
        }
    }

    override suspend fun initialize(context: Context): Boolean {
        return try {
            withTimeout(15000L) {
                initializeSdk(context)
            }
            // Reached only when the listener resumed before the timeout.
            true
        } catch (exc: Exception) {
            // Any exception, including the timeout, is logged as a timeout and yields false.
            Log.d("YandexAdInitializer", "Ad is not inited: timeout")
            false
        }
    }
}
