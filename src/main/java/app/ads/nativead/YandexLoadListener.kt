/*
 * Forwards the result of one on-demand Yandex load to an optional NativeAdLoadCallback. A failure
 * becomes a YandexError carrying the SDK code and description. A loaded ad is wrapped through
 * YandexNativeAdLoader.wrapAd. Both paths log before calling back.
 */
package app.ads.nativead

import android.util.Log
import ads.model.YandexError
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener

class YandexLoadListener(
    private val callback: NativeAdLoadCallback?,
    private val loader: YandexNativeAdLoader
) :
    NativeAdLoadListener {
    override fun onAdFailedToLoad(error: AdRequestError) {
        Log.e(
            "YandexNativeAdLoader",
            "Failed to load native ad. Code = ${error.code}, message = ${error.description}",
        )
        callback?.onFailed(YandexError(error.code, error.description))
    }

    override fun onAdLoaded(nativeAd: NativeAd) {
        Log.d("YandexNativeAdLoader", "loaded native ad")
        callback?.onLoaded(loader.wrapAd(nativeAd))
    }
}
