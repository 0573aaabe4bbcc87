// Stand-in for Yandex Mobile Ads' NativeAd: a loaded native ad. No instance is ever made, since
// every native ad load fails with no-fill off-device.
package com.yandex.mobile.ads.nativeads;

public interface NativeAd {
    NativeAdAssets getAdAssets();

    void bindNativeAd(NativeAdViewBinder binder) throws NativeAdException;
}
