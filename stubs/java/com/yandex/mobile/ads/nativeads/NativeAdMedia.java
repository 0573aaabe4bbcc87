// Stand-in for Yandex Mobile Ads' NativeAdMedia: the media asset of a native ad.
package com.yandex.mobile.ads.nativeads;

public interface NativeAdMedia {
    float getAspectRatio();
}
