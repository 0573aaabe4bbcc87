/*
 * Turns the MobileAds completion callback into a Boolean for a suspended caller: false if any
 * adapter reports NOT_READY, otherwise true.
 */
package ads.init

import android.util.Log
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class AdmobInitListener(private val continuation: Continuation<Boolean>) : OnInitializationCompleteListener {
    override fun onInitializationComplete(status: InitializationStatus) {
        // An empty adapter map skips the loop and yields true.
        for ((key, value) in status.adapterStatusMap) {
            if (value.initializationState == AdapterStatus.State.NOT_READY) {
                Log.d("AdmobInitializer", "initialization failed, reason: ${value.description} Key: $key")
                continuation.resume(false)
                // Returning here keeps the continuation resumed only once, since resuming it again
                // would throw.
                return
            }
        }
        continuation.resume(true)
    }
}
