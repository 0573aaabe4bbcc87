// Stand-in for Yandex Mobile Ads' NativeAdAssets: the assets of a native ad the app reads.
package com.yandex.mobile.ads.nativeads;

public interface NativeAdAssets {
    String getBody();

    String getDomain();

    Float getRating();

    NativeAdImage getIcon();

    NativeAdMedia getMedia();
}
