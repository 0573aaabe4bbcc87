/*
 * Wraps one loaded AdMob native ad so it can occupy a feed slot.
 */
package com.alsarex.kontakt.model

import com.google.android.gms.ads.formats.UnifiedNativeAd

class FeedAdmobAdSlot(
    var unifiedNativeAd: UnifiedNativeAd
)
