/*
 * Asks the Google Mobile Ads SDK to load a rewarded ad and passes the result to the given
 * StickerMenuHost. A loaded ad goes to setCallback inside a RewardedAdWrapper. A load failure goes
 * to setPack as an AdmobError built from the SDK error's code and message.
 */
package ads.rewarded

import android.content.Context
import ads.model.AdmobError
import app.stickers.menu.StickerMenuEvents
import app.stickers.menu.StickerMenuHost
import app.stickers.menu.StickerMenuLauncher
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class RewardedAdLoader2 : StickerMenuLauncher {

    /**
     * Each call builds a new default request with no extra targeting.
     */
    private fun buildAdRequest(): AdRequest {
        val adRequest =
            AdRequest.Builder()
                .build()
        return adRequest
    }

    override fun launch(
        context: Context,
        loadListener: StickerMenuHost,
        rewardedListener: StickerMenuEvents
    ) {
        // Loading runs asynchronously, so launch returns before either callback below is called.
        RewardedAd.load(
            context, "ca-app-pub-0000000000000000/0000000000",
            buildAdRequest(), object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    loadListener.setCallback(RewardedAdWrapper(ad))
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    loadListener.setPack(AdmobError(adError.code, adError.message))
                }

            })
    }
}
