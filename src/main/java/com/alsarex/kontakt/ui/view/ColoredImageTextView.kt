/*
 * Round avatar that shows either a gradient circle with a name's initials or an image loaded into
 * the same image view. setColorFromText paints colorView's background with ColorPalette colors for
 * the name and shows the initials. loadAvatar hands the image load to GlideHelper and hides the
 * initials, so whichever of the two runs last decides whether initials show.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.ColorPalette
import app.util.GlideHelper
import com.alsarex.kontakt.R
import com.bumptech.glide.RequestManager

class ColoredImageTextView @JvmOverloads constructor(context: Context,
                                                     attrs: AttributeSet? = null,
                                                     defStyleAttr: Int = 0) :
        ConstraintLayout(context, attrs, defStyleAttr) {

    private val colorView: ImageView
    private val initialsView: AppCompatTextView

    init {
        inflate(context, R.layout.avatar_view_layout, this)

        colorView = findViewById(R.id.colorView)
        initialsView = findViewById(R.id.textView)
    }

    /**
     * Collapses runs of spaces, takes the first character of each word and keeps at most two,
     * uppercased; e.g. " ada  king lovelace" gives "AK". A blank name gives a single space.
     */
    private fun initialsOf(name_raw: String): String {
        val name = name_raw.trim().replace(" +".toRegex(), " ").split(" ")
                .filter { it.isNotBlank() }
                .map { it[0] }
                .toCharArray()
                .let(::String)

        return when (name.length) {
            0 -> " "
            1 -> name.substring(0, 1).uppercase()
            else -> name.substring(0, 2).uppercase()
        }
    }

    /**
     * Set avatar from name
     */
    fun setColorFromText(name: String) {
        // A blank name leaves the previous background and initials unchanged.
        if (name.isNotBlank()) {
            val colors = ColorPalette.colorsFor(name).toIntArray()
            GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors).apply {
                shape = GradientDrawable.OVAL
                // Uses the view's current width and height, which are 0 before the first layout
                // pass.
                setSize(width, height)
            }.also { colorView.background = it }

            initialsView.run {
                visibility = View.VISIBLE
                text = initialsOf(name)
            }
        }
    }

    fun loadAvatar(url: String?, glide: RequestManager) =
            GlideHelper.loadAvatar(context, glide, url, colorView)
                    .also { initialsView.visibility = View.GONE }

}
