/*
 * Bridges the Yandex completion callback to a suspended caller and turns on the debug error
 * indicator before resuming it.
 */
package ads.init

import com.yandex.mobile.ads.common.InitializationListener
import com.yandex.mobile.ads.common.MobileAds
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class YandexInitListener(private val continuation: Continuation<Unit>) : InitializationListener {
    override fun onInitializationCompleted() {
        MobileAds.enableDebugErrorIndicator(true)
        continuation.resume(Unit)
    }
}
