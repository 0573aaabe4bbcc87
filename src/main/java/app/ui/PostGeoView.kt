/*
 * Shows a post's place title next to an icon, with both tinted by the same color rule.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isDarkTextColor
import com.alsarex.kontakt.R
import com.alsarex.kontakt.vk.api.model.VKApiNewsItem

class PostGeoView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {
    private val titleView: TextView
    private val iconView: ImageView

    init {
        inflate(context, R.layout.view_post_geolocation, this)

        titleView = findViewById(R.id.geo_title)
        iconView = findViewById(R.id.icon)
    }

    // Reporting no overlapping content lets the framework apply alpha to this view without an
    // offscreen layer.
    override fun hasOverlappingRendering(): Boolean = false

    fun bindGeo(
        invertedColors: Boolean,
        geo: VKApiNewsItem.VKApiNewsitemPlace,
    ) {
        titleView.text = geo.place.title
        // Inverted mode uses black when isDarkTextColor holds and white otherwise. Normal mode
        // uses the app's selected color for both the icon and the title.
        if (invertedColors && isDarkTextColor(context)) {
            iconView.setColorFilter(Color.BLACK)
            titleView.setTextColor(Color.BLACK)
        } else if (invertedColors) {
            iconView.setColorFilter(Color.WHITE)
            titleView.setTextColor(Color.WHITE)
        } else {
            iconView.setColorFilter(context.getSelectedColor())
            titleView.setTextColor(context.getSelectedColor())
        }
    }
}
