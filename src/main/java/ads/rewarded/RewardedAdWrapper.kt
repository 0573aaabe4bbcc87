/*
 * Wraps one loaded RewardedAd as a StickerMenuView and forwards its full-screen events to one
 * StickerMenuEvents listener: dismissed calls onShow, failed to show calls onPackSelected with an
 * AdmobError, shown calls onDismiss, and an earned reward calls onBack. The full-screen callback
 * is installed only in setListener, so setListener must run before show for those events to reach
 * the listener.
 */
package ads.rewarded

import android.app.Activity
import ads.model.AdmobError
import app.stickers.menu.StickerMenuEvents
import app.stickers.menu.StickerMenuView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd

class RewardedAdWrapper(private val rewardedAd: RewardedAd) : StickerMenuView {

    private var listener: StickerMenuEvents? = null

    fun getListener(): StickerMenuEvents? = listener

    /**
     * Runs from the reward callback passed in show; if no listener is set, nothing happens.
     */
    private fun notifyReward(item: RewardItem) {
        listener?.onBack()
    }

    @Override
    override fun setListener(listener: StickerMenuEvents?) {
        this.listener = listener
        // The callback closes over the parameter rather than the field, and a later setListener
        // call replaces it.
        rewardedAd.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    listener?.onShow()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    listener?.onPackSelected(AdmobError(adError.code, adError.message))
                }

                override fun onAdShowedFullScreenContent() {
                    listener?.onDismiss()
                }
            }
    }


    override fun show(activity: Activity) {
        rewardedAd.show(activity) { item -> notifyReward(item) }
    }
}
