/*
 * One type that can carry a native ad from either the AdMob SDK or the Yandex SDK.
 */
package ads.model

sealed interface NativeAdWrapper {
    class AdmobNativeAd(val nativeAd: com.google.android.gms.ads.nativead.NativeAd): NativeAdWrapper
    class YandexNativeAd(val nativeAd: com.yandex.mobile.ads.nativeads.NativeAd): NativeAdWrapper
}
