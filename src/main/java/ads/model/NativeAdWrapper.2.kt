package ads.model

/**
 * Sealed, so a when over the wrapper types covers both networks exhaustively.
 */
sealed class NativeAdWrapper {
    class YandexNativeAd(val nativeAd: com.yandex.mobile.ads.nativeads.NativeAd) : NativeAdWrapper()
    class AdmobNativeAd(val nativeAd: com.google.android.gms.ads.nativead.NativeAd?) : NativeAdWrapper()
}
