/*
 * Brings the app's ad operations together in one place. Native ads come from one shared Yandex
 * loader and rewarded ads from one shared RewardedAdLoader2; both are created once per process.
 * The constants tell feeds where to put ads. Callers get results through their own callbacks, not
 * through state kept here.
 */
package app.data

import android.app.Activity
import android.content.Context
import ads.model.AdError2
import ads.model.NativeAdWrapper
import ads.rewarded.RewardedAdLoader2
import app.ads.nativead.NativeAdLoadCallback
import app.ads.nativead.YandexNativeAdLoader
import app.stickers.menu.StickerMenuEvents
import app.stickers.menu.StickerMenuHost
import com.google.android.ump.ConsentInformation
import ui.callback.ErrorSuccessCallback

object AdManager {
    /**
     * The first ad of a feed goes this many items after its first post.
     */
    const val priority = 3

    /**
     * Returned by getAdLimit.
     */
    private const val adLimit = 10
    private const val adCount = 15

    private val nativeAdLoader = YandexNativeAdLoader()
    private val rewardedAdLoader = RewardedAdLoader2()
    private var consentInformation: ConsentInformation? = null

    /**
     * The gap between two ads of one network in a feed.
     */
    fun getAdLimit(): Int = adLimit

    fun getAdCount(): Int = adCount

    fun setConsentChecker(consentInformation: ConsentInformation) {
        this.consentInformation = consentInformation
    }

    /**
     * Adapts the loader's callback to ErrorSuccessCallback. Only the error's message is passed on,
     * not the AdError2 itself.
     */
    fun loadNativeAd(activity: Activity, callback: ErrorSuccessCallback<NativeAdWrapper>) {
        nativeAdLoader.requestAd(activity, object : NativeAdLoadCallback() {
            override fun onLoaded(wrappedAd: NativeAdWrapper) {
                callback.onSuccess(wrappedAd)
            }

            override fun onFailed(error: AdError2) {
                callback.onError(error.message)
            }
        })
    }

    /**
     * The rewarded loader handles the whole flow and reports to the sticker menu's host and
     * events.
     */
    fun loadRewardedAd(context: Context, host: StickerMenuHost, events: StickerMenuEvents) {
        rewardedAdLoader.launch(context, host, events)
    }
}
