// Stand-in for Yandex Mobile Ads' ImpressionData: data of an ad impression; there are none.
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}
