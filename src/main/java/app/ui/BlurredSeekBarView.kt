/*
 * Shows a labelled seek bar over a background that is either the saved wallpaper, optionally
 * blurred, or a theme colour. bind sets the range, value and label, and installs a wrapper
 * listener that keeps the label in step with progress before forwarding each event to a weakly
 * held caller listener. It then loads the background.
 */
package app.ui

import android.content.Context
import android.graphics.PorterDuff
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat.getColor
import app.glide.BlurTransformation
import app.kontakt.extensions.getSelectedColor
import com.bumptech.glide.signature.ObjectKey
import app.util.PrefsHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.ui.view.RangeSeekBar
import com.bumptech.glide.RequestManager
import java.lang.ref.WeakReference

class BlurredSeekBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0):
        ConstraintLayout(context, attrs, defStyleAttr) {
    private val seekBar: RangeSeekBar
    private val title: TextView
    private val blurredPhoto: ImageView

    init {
        val view = View.inflate(context, R.layout.seekbar_blur_view, this)
        seekBar = view.findViewById(R.id.seekbar)
        title = view.findViewById(R.id.title)
        blurredPhoto = view.findViewById(R.id.photo_blurred)

        // SRC_IN keeps each drawable's shape but replaces its colour with the selected accent
        // colour.
        seekBar.progressDrawable.setColorFilter(context.getSelectedColor(), PorterDuff.Mode.SRC_IN)
        seekBar.thumb.setColorFilter(context.getSelectedColor(), PorterDuff.Mode.SRC_IN)
    }


    private fun setBackgroundWallpaper(glide: RequestManager) {
        val context = context ?: return
        val blur = PrefsHelper.getScopedInt(context.applicationContext, "wallpaper_blur", 0)
        val wallpaper = PrefsHelper.getScopedString(context, "wallpaper", "")
        // A null or empty wallpaper preference falls back to the theme's underCardBackgroundColor,
        // or to grey_100 if the theme lacks that attribute.
        if (wallpaper.isNullOrEmpty()) {
            val a = context.theme.obtainStyledAttributes(intArrayOf(R.attr.underCardBackgroundColor))
            val bgColor = a.getColor(0, getColor(context, R.color.grey_100))
            blurredPhoto.setBackgroundColor(bgColor)
            a.recycle()
        } else {
            val wallpaperUri = Uri.parse(wallpaper)
            if (blur > 0) {
                // The current-time signature gives each request a new cache key, so the image is
                // reloaded on every bind instead of reusing a cached result. Blurring applies only
                // when blur is positive.
                glide.load(wallpaperUri)
                        .transform(BlurTransformation(blur))
                        .signature(ObjectKey(System.currentTimeMillis()))
                        .into(blurredPhoto)
            } else {
                glide.load(wallpaperUri)
                        .signature(ObjectKey(System.currentTimeMillis()))
                        .into(blurredPhoto)
            }
        }
    }

    fun bind(min: Int, max: Int, value: Int, titleText: String, glide: RequestManager, seekBarChangeListener: WeakReference<OnSeekBarChangeListener>) {
        title.text = "$titleText: $value"
        // With a step of 1, every integer from min to max can be selected.
        seekBar.range = Range(min, max, 1)
        seekBar.value = value
        // If the weak reference has been cleared, the title still follows progress but the caller
        // gets no events.
        seekBar.setOnSeekBarChangeListener(object: OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                title.text = "$titleText: $progress"
                seekBarChangeListener.get()?.onProgressChanged(seekBar, progress, fromUser)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seekBarChangeListener.get()?.onStartTrackingTouch(seekBar)
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBarChangeListener.get()?.onStopTrackingTouch(seekBar)
            }
        })

        // The background is loaded again on every bind.
        setBackgroundWallpaper(glide)
    }
}
