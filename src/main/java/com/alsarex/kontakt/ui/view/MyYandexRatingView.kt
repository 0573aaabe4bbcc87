/*
 * Combines the AppCompat rating bar with the Yandex native ads Rating interface, adding no
 * behavior of its own.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRatingBar
import com.yandex.mobile.ads.nativeads.Rating

class MyYandexRatingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AppCompatRatingBar(context, attrs, defStyleAttr), Rating {}
