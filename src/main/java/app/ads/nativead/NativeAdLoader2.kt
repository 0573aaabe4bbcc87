/*
 * Shared loader contract: initialize prefetches ads, and requestAd serves an ad to a callback.
 */
package app.ads.nativead

import android.content.Context

interface NativeAdLoader2 {
    fun initialize(context: Context, loadCount: Int)
    fun requestAd(context: Context, callback: NativeAdLoadCallback?)
}
