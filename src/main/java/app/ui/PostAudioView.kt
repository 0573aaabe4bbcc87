/*
 * A row for an audio track attached to a post, showing a music icon, title and artist. bind tints
 * the icon, recolours the texts for dark bubbles and fills them in. A tap opens the track dialog
 * with the title and artist. The constructor inflates the layout, sets a touch-feedback foreground
 * where supported and adds vertical padding.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import dialogs.DialogHelper
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isDarkTextColor
import app.util.AppUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Audio
import android.os.Build

class PostAudioView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val titleView: TextView
    private val iconView: ImageView
    private val artistView: TextView

    init {
        val rootView: View = inflate(context, com.alsarex.kontakt.R.layout.view_post_audio, this)

        iconView = rootView.findViewById(R.id.audioImageView)
        artistView = rootView.findViewById(R.id.subtitle)
        titleView = rootView.findViewById(R.id.title)

        // View.setForeground exists for non-FrameLayout views only from API 23, so older devices
        // get no ripple here. If the attribute is missing, rounded_dialog is used.
        if (Build.VERSION.SDK_INT >= 23) {
            val attrs = intArrayOf(
                    R.attr.selectableItemBackground
            )
            val typedArray = context.theme.obtainStyledAttributes(attrs)
            foreground = ContextCompat.getDrawable(context, typedArray.getResourceId(0, R.drawable.rounded_dialog))
            typedArray.recycle()
        }
        val padding = context.resources.getDimension(R.dimen.padding_normal).toInt()
        setPadding(0, padding, 0, padding)
    }

    fun bind(isDark: Boolean, audio: Audio) {

        val color = when {
            isDark && isDarkTextColor(context) -> Color.BLACK
            isDark -> Color.WHITE
            else -> context.getSelectedColor()
        }
        // The text colours change only for dark bubbles, so light bubbles keep the layout's
        // colours. The title gets the full tint and the artist half its alpha.
        if (isDark) {
            val alphaColor = AppUtils.scaleColorAlpha(color, 0.5f) // Use alpha of text color as secondary color
            titleView.setTextColor(color)
            artistView.setTextColor(alphaColor)
        }

        iconView.setImageResource(R.drawable.outline_music_note_24)
        iconView.setColorFilter(color)

        // The icon is padded by the small padding above and below on every bind.
        iconView.setPadding(0, context.resources.getDimension(R.dimen.padding_small).toInt(), 0,
                context.resources.getDimension(R.dimen.padding_small).toInt())

        titleView.text = audio.title
        artistView.text = audio.artist

        setOnClickListener { v -> onAudioClick(this, audio, v) }
    }

    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    /**
     * Only the track's title and artist reach the dialog.
     */
    private fun onAudioClick(view: PostAudioView, audio: Audio, clickView: View) {
        DialogHelper.showAudioTrackDialog(view.context, audio.title, audio.artist)
    }

}
