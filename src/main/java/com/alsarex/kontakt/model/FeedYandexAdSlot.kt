/*
 * Wraps one Yandex native ad, which may be null, for a feed slot.
 */
package com.alsarex.kontakt.model

import com.yandex.mobile.ads.nativeads.NativeGenericAd

class FeedYandexAdSlot(
    var nativeAd: NativeGenericAd?
)
