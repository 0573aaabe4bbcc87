// Stand-in for Yandex Mobile Ads' AdError: the error of an ad that failed to show; none ever shows.
package com.yandex.mobile.ads.common;

public class AdError {
    private final String description;

    public AdError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
