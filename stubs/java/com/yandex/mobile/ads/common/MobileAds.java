// Stand-in for Yandex Mobile Ads' MobileAds: initialisation succeeds at once (logged under the tag
// "YandexMobileAds") and the completion listener is called on the main thread.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, final InitializationListener listener) {
        Log.i("YandexMobileAds", "initialized");
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationCompleted();
            }
        });
    }

    public static void enableDebugErrorIndicator(boolean enable) {
    }
}
