/*
 * Adapts a loaded RewardedAd to StickerMenuView and maps its event callbacks onto a
 * StickerMenuEvents listener. setListener must be called before show, or the ad's events reach no
 * listener. The mapping is: shown to onDismiss, failure to show to onPackSelected, dismissed to
 * onShow, and rewarded to onBack. Clicks and impressions are ignored.
 */
package ads.rewarded2

import android.app.Activity
import ads.model.YandexError
import app.stickers.menu.StickerMenuEvents
import app.stickers.menu.StickerMenuView
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener

class RewardedAdWrapper(val rewardedAd: RewardedAd) : StickerMenuView {

    private var listener: StickerMenuEvents? = null

    override fun setListener(listener: StickerMenuEvents?) {
        this.listener = listener
        // Each call installs a new event listener, replacing the one set before.
        rewardedAd.setAdEventListener(RewardedEventListener(listener, this))
    }

    override fun show(activity: Activity) {
        rewardedAd.show(activity)
    }

    /**
     * Обработчик событий рекламы.
     */
    class RewardedEventListener(
        private val listener: StickerMenuEvents?,
        private val wrapper: RewardedAdWrapper
    ): RewardedAdEventListener {
        override fun onAdShown() {
            listener?.onDismiss()
        }

        override fun onAdFailedToShow(error: AdError) {
            // AdError supplies only a description here, so the YandexError always carries -1 as
            // its code.
            listener?.onPackSelected(YandexError(-1, error.description))
        }

        override fun onAdDismissed() {
            listener?.onShow()
            // Detaches after dismissal, so no later ad events reach this listener, and the ad no
            // longer references this wrapper through it.
            wrapper.rewardedAd.setAdEventListener(null)
        }

        override fun onAdClicked() {
        }

        override fun onAdImpression(impressionData: ImpressionData?) {
        }

        override fun onRewarded(reward: Reward) {
            listener?.onBack()
        }
    }
}
