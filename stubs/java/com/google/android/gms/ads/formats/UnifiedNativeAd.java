// Stand-in for Google Mobile Ads' older UnifiedNativeAd: only used as a type; none is ever loaded.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
}
