// Stand-in for Yandex Mobile Ads' NativeAdImage: an image asset of a native ad.
package com.yandex.mobile.ads.nativeads;

public interface NativeAdImage {
}
