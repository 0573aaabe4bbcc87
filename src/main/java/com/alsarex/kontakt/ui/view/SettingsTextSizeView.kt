/*
 * A settings row with a title and a seek bar for choosing text size, both tinted with the theme
 * accent colour. bind sets the allowed range and the starting value, then installs a listener that
 * rewrites the title with the current progress. That listener forwards every seek event to a
 * weakly referenced listener; once that one is collected, events only update the title.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.navigation.ThemeUtils
import java.lang.ref.WeakReference

class SettingsTextSizeView(context: Context) : ConstraintLayout(context) {

  @BindView(R.id.text_size_title) lateinit var mTextSizeTitle: TextView
  @BindView(R.id.text_size_seekbar) lateinit var mTextSizeSeekBar: RangeSeekBar

  init {
    initView(context)
  }

  private fun initView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) {
    inflate(context, R.layout.settings_text_size_view, this)
    ButterKnife.bind(this)

    mTextSizeSeekBar.progressDrawable.setColorFilter(
        ThemeUtils.getAccentColor(context), PorterDuff.Mode.SRC_IN)

    // SeekBar.getThumb exists only from API 16 onward, so the thumb is tinted only on those
    // versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      mTextSizeSeekBar.thumb.setColorFilter(
          ThemeUtils.getAccentColor(context), PorterDuff.Mode.SRC_IN)
    }
  }

  fun bind(minTextSize: Int, maxTextSize: Int, defaultTextSize: Int,
           seekBarChangeListener: WeakReference<SeekBar.OnSeekBarChangeListener>) {
    // The title shows the starting size: for example, a defaultTextSize of 16 gives the label
    // string followed by ": 16".
    mTextSizeTitle.text = context.getString(R.string.settings_text_size) + ": " + defaultTextSize
    mTextSizeTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, ThemeUtils.getTextSize(context))
    mTextSizeSeekBar.setRange(Range(minTextSize, maxTextSize, 1))
    mTextSizeSeekBar.value = defaultTextSize

    mTextSizeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // This matches the format and text size used in bind, so the title looks the same while
        // the user drags.
        mTextSizeTitle.text = context.getString(R.string.settings_text_size) + ": " + progress
        mTextSizeTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, ThemeUtils.getTextSize(context))
        seekBarChangeListener.get()?.onProgressChanged(seekBar, progress, fromUser)
      }

      override fun onStartTrackingTouch(seekBar: SeekBar?) {
        seekBarChangeListener.get()?.onStartTrackingTouch(seekBar)
      }

      override fun onStopTrackingTouch(seekBar: SeekBar?) {
        seekBarChangeListener.get()?.onStopTrackingTouch(seekBar)
      }

    })
  }
}
