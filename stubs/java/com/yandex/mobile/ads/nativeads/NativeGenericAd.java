// Stand-in for Yandex Mobile Ads' older NativeGenericAd: only used as a type; none is ever loaded.
package com.yandex.mobile.ads.nativeads;

public interface NativeGenericAd {
}
