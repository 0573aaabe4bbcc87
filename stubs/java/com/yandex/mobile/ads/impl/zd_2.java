// Stand-in for Yandex Mobile Ads' internal zd_2: works out an ad view's height in dp from its width.
package com.yandex.mobile.ads.impl;

import android.content.Context;

public interface zd_2 {
    int a(Context context, int width);
}
