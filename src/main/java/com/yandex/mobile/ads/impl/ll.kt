/*
 * Derives an ad height from a width by combining a width-tiered banner size with a value taken
 * from the context and the constant 50.
 */
package com.yandex.mobile.ads.impl

import android.content.Context
import sg.a_2
import vg.h_2

class ll : zd_2 {
    override fun a(context: Context, width: Int): Int {
        val minBannerHeight = h_2.e(100f, rj1.b(context) * 0.15f)
        // Width 700 yields 700/728*90 ≈ 86.5 before a_2.b, and width 640 yields a fixed 81.
        val bannerHeight = when {
            width > 655 -> a_2.b((width / 728.0) * 90)
            width > 632 -> 81
            width > 526 -> a_2.b((width / 468.0) * 60)
            width > 432 -> 68
            else -> a_2.b((width / 320.0) * 50)
        }
        val bannerRawHeight = h_2.f(bannerHeight, minBannerHeight.toInt())
        return h_2.c(bannerRawHeight, 50)
    }
}
