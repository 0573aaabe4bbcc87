/*
 * Shows a post's place name beside a location icon, tinting both to suit whether they sit over a
 * photo or on the normal themed background. The layout is inflated and bound at construction;
 * bindGeolocation can then be called to fill it.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.navigation.getThemeTextColor
import com.alsarex.kontakt.navigation.isDarkTheme
import com.alsarex.kontakt.vk.api.model.VKApiNewsItem

class PostGeolocationView : ConstraintLayout {

    @BindView(R.id.mGeoIconView) lateinit var mGeoIconView: ImageView
    @BindView(R.id.mGeoTitleView) lateinit var mGeoTitleView: TextView

    constructor(context: Context) : super(context) {
        initView(context, null, 0)
    }

    private fun initView(context: Context, attributeSet: AttributeSet?, defStyle: Int) {
        inflate(context, R.layout.view_post_geolocation, this)
        ButterKnife.bind(this)
    }

    /**
     * Over a photo, the tint is black in the dark theme and white otherwise. Away from a photo, it
     * follows the theme's text color.
     */
    fun bindGeolocation(isPhoto: Boolean, geolocation: VKApiNewsItem.VKApiNewsitemPlace) {
        mGeoTitleView.text = geolocation.place.title

        if (isPhoto && context.isDarkTheme()) {
            mGeoIconView.setColorFilter(Color.BLACK)
            mGeoTitleView.setTextColor(Color.BLACK)
        } else if (isPhoto) {
            mGeoIconView.setColorFilter(Color.WHITE)
            mGeoTitleView.setTextColor(Color.WHITE)
        } else {
            mGeoIconView.setColorFilter(context.getThemeTextColor())
            mGeoTitleView.setTextColor(context.getThemeTextColor())
        }
    }

    /**
     * Returning false tells the framework it may draw this view with alpha without using an
     * offscreen layer.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }
}
