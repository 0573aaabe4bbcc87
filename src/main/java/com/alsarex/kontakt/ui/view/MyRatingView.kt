/*
 * A rating bar that also implements the native-ads Rating interface, so an ad layout can use it as
 * its rating widget. getRating and setRating just pass through to the bar's own star value.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRatingBar
import com.yandex.mobile.ads.nativeads.Rating

class MyRatingView : AppCompatRatingBar, Rating {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun getRating(): Float {
        return super.getRating()
    }

    override fun setRating(rating: Float) {
        super.setRating(rating)
    }

}
