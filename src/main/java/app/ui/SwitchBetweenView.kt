/*
 * Shows a title above a switch placed between two labels, with the whole container acting as the
 * toggle. bind sets the texts and initial state and installs a click handler that flips the switch
 * and calls one of two weakly held listeners.
 */
package app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import app.kontakt.extensions.tintSwitch
import com.alsarex.kontakt.R
import java.lang.ref.WeakReference

class SwitchBetweenView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): FrameLayout(context, attrs, defStyle) {

    private val titleText: AppCompatTextView
    private val leftText: AppCompatTextView
    private val rightText: AppCompatTextView
    private val switchView: SwitchCompat
    private val layoutContainer: ConstraintLayout

    init {
        inflate(context, R.layout.switch_between_view, this)

        layoutContainer = findViewById(R.id.layout)
        switchView = findViewById(R.id.switcher)
        leftText = findViewById(R.id.left)
        rightText = findViewById(R.id.right)
        titleText = findViewById(R.id.title)
    }

    fun bind(title: String, checked: Boolean,
             leftTitle: String, rightTitle: String,
             leftListener: WeakReference<View.OnClickListener>?,
             rightListener: WeakReference<View.OnClickListener>?) {
        titleText.text = title

        leftText.text = leftTitle
        rightText.text = rightTitle

        switchView.tintSwitch()
        switchView.isChecked = checked

        // The listeners are passed in swapped order, so onSwitchClick's leftListener parameter
        // receives bind's rightListener and vice versa.
        layoutContainer.setOnClickListener { view -> onSwitchClick(this, rightListener, leftListener, view) }
    }

    private fun onSwitchClick(swicher: SwitchBetweenView, leftListener: WeakReference<View.OnClickListener>?,
                              rightListener: WeakReference<View.OnClickListener>?, view: View) {
        // Turning the switch on calls bind's rightListener and turning it off calls bind's
        // leftListener, each with the switch as the clicked view; a collected listener is skipped.
        val checked = !swicher.switchView.isChecked

        swicher.switchView.isChecked = checked

        if (checked) {
            leftListener?.get()?.onClick(swicher.switchView)
        } else {
            rightListener?.get()?.onClick(swicher.switchView)
        }
    }
}
