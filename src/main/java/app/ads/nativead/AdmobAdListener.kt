/*
 * Reports AdMob native-ad load failures to an optional NativeAdLoadCallback as an AdmobError with
 * the SDK code and message, then logs them. Successful loads are not handled here.
 */
package app.ads.nativead

import android.util.Log
import ads.model.AdmobError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class AdmobAdListener(private val callback: NativeAdLoadCallback?) : AdListener() {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        callback?.onFailed(AdmobError(adError.code, adError.message))
        Log.e("AdmobNativeAdLoader", "Failed to load native ad. Code = ${adError.code}, message = ${adError.message}")
    }
}
