// Stand-in for Yandex Mobile Ads' Rating: a view that can show an ad's rating.
package com.yandex.mobile.ads.nativeads;

public interface Rating {
    float getRating();

    void setRating(float rating);
}
