/*
 * Wraps the platform seek bar so callers work in the units of a Range instead of raw progress. The
 * value property converts between the two, and the bar registers itself as its own change listener
 * so it can report the converted value to the listener the caller set.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import app.ui.Range
import app.ui.stepCount

class RangeSeekBar
constructor(
    context: Context,
    attrs: AttributeSet?
) : AppCompatSeekBar(context, attrs), SeekBar.OnSeekBarChangeListener {

    var range: Range = Range(0, 100, 1)
        set(value) {
            field = value
            max = value.stepCount()
        }

    // Progress counts steps from range.min, with integer division in the setter; with min 10 and
    // step 5, setting 27 gives progress 3 and reading back yields 25.
    var value: Int = 0
        get() {
            return range.min + progress * range.step
        }
        set(value) {
            progress = (value - range.min) / range.step
            field = value
        }

    var onSeekBarChangeListenerDelegate: OnSeekBarChangeListener? = null

    init {
        onSeekBarChangeListenerDelegate = this
    }

    //<editor-fold desc="OnSeekBarChangeListener">

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Passes the converted value where the framework supplied raw progress.
        onSeekBarChangeListenerDelegate?.onProgressChanged(seekBar, value, fromUser)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        onSeekBarChangeListenerDelegate?.onStartTrackingTouch(seekBar)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        onSeekBarChangeListenerDelegate?.onStopTrackingTouch(seekBar)
    }

    override fun setOnSeekBarChangeListener(l: OnSeekBarChangeListener?) {
        onSeekBarChangeListenerDelegate = l
        super.setOnSeekBarChangeListener(this)
    }

    //</editor-fold desc="OnSeekBarChangeListener">

}
