package com.alsarex.kontakt.model.ads

import com.yandex.mobile.ads.nativeads.NativeAd

/**
 * Feed slot backed by a Yandex Ads native ad; the ad is reassignable.
 */
class FeedYandexAdSlot(
    /**
     * "Рекламное объявление" от Яндекс Рекламы.
     */
    var nativeAd: NativeAd
) : FeedAdSlot
