/*
 * Shows a seek bar whose title reads a string resource followed by the current value, kept current
 * as the bar moves. bind must run before any progress event, because it sets the lateinit label
 * text that the listener reads and it installs that listener. Events are then forwarded to a
 * weakly held caller listener.
 */
package app.ui

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.kontakt.extensions.getSelectedColor
import com.alsarex.kontakt.R
import com.alsarex.kontakt.ui.view.RangeSeekBar
import java.lang.ref.WeakReference

class TextSizeSeekBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                    defStyleAttr: Int = 0):
        ConstraintLayout(context, attrs, defStyleAttr) {
    private val seekBar: RangeSeekBar
    private val title: TextView
    /**
     * Set in bind; reading it before then throws because it is lateinit.
     */
    private lateinit var text: String

    init {
        val view = View.inflate(context, R.layout.settings_text_size_view, this)
        seekBar = view.findViewById(R.id.text_size_seekbar)
        title = view.findViewById(R.id.text_size_title)

        // SRC_IN recolours the track and thumb with the selected accent colour while keeping their
        // shapes.
        seekBar.progressDrawable.setColorFilter(context.getSelectedColor(), PorterDuff.Mode.SRC_IN)
        seekBar.thumb.setColorFilter(context.getSelectedColor(), PorterDuff.Mode.SRC_IN)
    }

    fun bind(min: Int, max: Int, step: Int, value: Int, textRes: Int,
             seekBarChangeListener: WeakReference<OnSeekBarChangeListener>) {
        text = context.getString(textRes)
        title.text = "$text: $value"
        seekBar.range = Range(min, max, step)
        seekBar.value = value
        // If the weak reference has been cleared, the title still follows progress but the caller
        // receives nothing.
        seekBar.setOnSeekBarChangeListener(object: OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                title.text = "$text: $progress"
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
