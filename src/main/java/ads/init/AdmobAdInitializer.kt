/*
 * Starts the MobileAds SDK as a suspending call limited to 15 seconds, and returns false on
 * timeout or on any exception.
 */
package ads.init

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.MobileAds
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.suspendCancellableCoroutine

class AdmobAdInitializer : AdInitializer {
    private suspend fun initializeSdk(context: Context): Boolean {
        // Suspends until AdmobInitListener resumes with its adapter-based result.
        return suspendCancellableCoroutine { continuation ->
            MobileAds.initialize(context, AdmobInitListener(continuation))
        }
    }

    override suspend fun initialize(context: Context): Boolean {
        return try {
            // After 15000 ms withTimeout throws, and the catch turns that into false.
            withTimeout(15000L) {
                initializeSdk(context)
            }
        } catch (exc: Exception) {
            Log.d("AdmobInitializer", "Ad is not inited: timeout")
            false
        }
    }
}
