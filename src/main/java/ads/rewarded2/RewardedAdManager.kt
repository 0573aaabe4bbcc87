/*
 * Loads a Yandex rewarded ad and reports the result to a StickerMenuHost. launch builds a loader
 * for the given context, attaches a RewardedLoadListener, keeps the loader in a field and only
 * then starts the request, so the listener is in place before any result can arrive. On success
 * the host gets the ad wrapped in RewardedAdWrapper through setCallback. On failure it gets a
 * YandexError through setPack.
 */
package ads.rewarded2

import android.content.Context
import ads.model.YandexError
import app.stickers.menu.StickerMenuEvents
import app.stickers.menu.StickerMenuHost
import app.stickers.menu.StickerMenuLauncher
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

class RewardedAdManager: StickerMenuLauncher {

    /**
     * Holds the loader from the latest launch; each call replaces it, so only the newest request's
     * loader stays referenced here.
     */
    private var loader: RewardedAdLoader? = null

    /**
     * Создание конфигурации объявления с идентификатором блока рекламы.
     */
    private fun buildRequestConfiguration(): AdRequestConfiguration {
        return AdRequestConfiguration.Builder("YOUR_AD_UNIT_ID").build()
    }

    override fun launch(context: Context, loadListener: StickerMenuHost, rewardedListener: StickerMenuEvents) {
        val rewardedAdLoader = RewardedAdLoader(context).apply {
            setAdLoadListener(RewardedLoadListener(loadListener))
        }
        this.loader = rewardedAdLoader
        rewardedAdLoader.loadAd(buildRequestConfiguration())
    }

    /**
     * Обработчик событий при получении объявления.
     */
    class RewardedLoadListener(private val loadListener: StickerMenuHost): RewardedAdLoadListener{
        override fun onAdLoaded(rewardedAd: RewardedAd) {
            loadListener.setCallback(RewardedAdWrapper(rewardedAd))
        }

        override fun onAdFailedToLoad(adRequestError: AdRequestError) {
            // The SDK error's code and description are copied unchanged into the YandexError.
            loadListener.setPack(YandexError(adRequestError.code, adRequestError.description))
        }
    }

}
