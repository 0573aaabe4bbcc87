/*
 * Receives load results: a wrapped ad in onLoaded, or an error in onFailed.
 */
package app.ads.nativead

import ads.model.AdError2
import ads.model.NativeAdWrapper

abstract class NativeAdLoadCallback {
    abstract fun onLoaded(wrappedAd: NativeAdWrapper)

    abstract fun onFailed(error: AdError2)
}
