/*
 * Works as a factory function: each invoke builds a fresh Yandex request configuration with
 * automatic image loading.
 */
package app.ads.nativead

import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration

object ConfigProvider : () -> NativeAdRequestConfiguration {
    override fun invoke(): NativeAdRequestConfiguration = NativeAdRequestConfiguration.Builder(
        "R-M-000000-0"
    ).setShouldLoadImagesAutomatically(true).build()
}
