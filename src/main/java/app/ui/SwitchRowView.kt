/*
 * A settings row with a title, a description and a switch whose state changes only after an action
 * reports success. Tapping the container asks the ToggleListener to apply the opposite of the
 * current state and hands it a SwitchToggleCallback. The switch flips only when that callback's
 * onSuccess runs. init inflates the layout and tints the switch thumb and track for both states.
 * bind sets the initial state, the texts and the click handler.
 */
package app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import api.APIManager
import app.util.AppUtils
import app.kontakt.extensions.getSelectedColor
import com.alsarex.kontakt.R

class SwitchRowView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : androidx.constraintlayout.widget.ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * The switch changes only if the implementer triggers onSuccess on the callback it receives.
     */
    interface ToggleListener {
        fun onToggle(checked: Boolean, callback: APIManager.ActionCallback?)
    }

    // Flips the switch once the requested change has succeeded
    class SwitchToggleCallback @JvmOverloads constructor(
        private val view: SwitchRowView,
        private val checked: Boolean? = null
    ) : APIManager.ActionCallback() {
        /**
         * Applies the requested state when one was given; otherwise inverts the current state.
         */
        override fun onSuccess() {
            view.toggleSwitch.isChecked = checked ?: !view.toggleSwitch.isChecked
        }
    }

    private val container: androidx.constraintlayout.widget.ConstraintLayout
    private val titleView: TextView
    private val descriptionView: TextView
    /**
     * SwitchToggleCallback reads and writes this field, which it can reach because it is a nested
     * class.
     */
    private val toggleSwitch: SwitchCompat

    init {
        View.inflate(context, R.layout.settings_switcher_subtext_view, this)
        container = findViewById(R.id.layout)
        titleView = findViewById(R.id.text)
        descriptionView = findViewById(R.id.description)
        toggleSwitch = findViewById(R.id.switch_button)
        // Unchecked comes first, so index 0 of each color array applies to the unchecked state and
        // index 1 to the checked state.
        val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))
        val selectedColor = context.getSelectedColor()
        // Track colors are the thumb colors passed through AppUtils.scaleColorAlpha with a factor
        // of 0.5.
        val selectedColorFaded = AppUtils.scaleColorAlpha(selectedColor, 0.5f)
        val array = context.theme.obtainStyledAttributes(intArrayOf(R.attr.uncheckedColor))
        // Falls back to grey_700 when the theme has no uncheckedColor.
        val unselectedColor = array.getColor(0, ContextCompat.getColor(context, R.color.grey_700))
        val unselectedColorFaded = AppUtils.scaleColorAlpha(unselectedColor, 0.5f)
        val thumbColors = intArrayOf(unselectedColor, selectedColor)
        val trackColors = intArrayOf(unselectedColorFaded, selectedColorFaded)
        DrawableCompat.setTintList(DrawableCompat.wrap(toggleSwitch.thumbDrawable), ColorStateList(states, thumbColors))
        DrawableCompat.setTintList(DrawableCompat.wrap(toggleSwitch.trackDrawable), ColorStateList(states, trackColors))
        array.recycle()
    }

    private fun onContainerClick(listener: ToggleListener?, v: View) {
        // The requested state is fixed when the tap happens. For example, a tap on an unchecked
        // switch requests true, and the callback carries true, so onSuccess sets checked even if
        // the switch changed in the meantime.
        val requested = !toggleSwitch.isChecked
        // With a null listener nothing happens and the switch keeps its state.
        listener?.onToggle(requested, SwitchToggleCallback(this, requested))
    }

    fun bind(isChecked: Boolean, text: String, description: String, listener: ToggleListener?) {
        toggleSwitch.isChecked = isChecked
        titleView.text = text
        descriptionView.text = description
        // The handler goes on the inner container rather than on this view.
        container.setOnClickListener { v -> onContainerClick(listener, v) }
    }
}
