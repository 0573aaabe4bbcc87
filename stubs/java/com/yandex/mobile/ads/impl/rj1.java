// Stand-in for Yandex Mobile Ads' internal rj1: the screen height in dp, from the context's display
// metrics.
package com.yandex.mobile.ads.impl;

import android.content.Context;
import android.util.DisplayMetrics;

public final class rj1 {
    private rj1() {
    }

    public static int b(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(metrics.heightPixels / metrics.density);
    }
}
