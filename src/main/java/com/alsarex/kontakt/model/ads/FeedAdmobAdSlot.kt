package com.alsarex.kontakt.model.ads

import com.google.android.gms.ads.nativead.NativeAd

/**
 * Feed slot backed by an AdMob native ad; the ad is reassignable.
 */
class FeedAdmobAdSlot(
    /**
     * "Рекламное объявление" от AdMob.
     */
    var nativeAd: NativeAd
) : FeedAdSlot
