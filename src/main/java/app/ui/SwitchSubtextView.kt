/*
 * A settings row with an icon, a title, a description and a switch that flips as soon as the row
 * is tapped and then reports its new state. init inflates the layout, makes the row clickable with
 * a ripple background and tints the switch thumb and track for each state. bind fills in the
 * content and installs the click handler. The listener is held weakly, so if it has been collected
 * the switch still toggles but no one is told.
 */
package app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import app.util.AppUtils
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.resolveDrawableAttr
import com.alsarex.kontakt.R
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import java.lang.ref.WeakReference

class SwitchSubtextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : androidx.constraintlayout.widget.ConstraintLayout(context, attrs, defStyleAttr) {

    private val icon: ImageView
    private val titleView: TextView
    private val descriptionView: TextView
    private val toggleSwitch: SwitchCompat

    init {
        View.inflate(context, R.layout.settings_icon_switch_subtext_view, this)
        icon = findViewById(R.id.image)
        titleView = findViewById(R.id.text)
        descriptionView = findViewById(R.id.description)
        toggleSwitch = findViewById(R.id.switch_button)
        ViewCompat.setBackground(this, context.resolveDrawableAttr(R.attr.selectableItemBackground))
        isClickable = true
        isFocusable = true

        // Unchecked comes first, matching index 0 of the thumb and track color arrays.
        val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))
        val selectedColor = context.getSelectedColor()
        // The faded colors are the thumb colors passed through AppUtils.scaleColorAlpha with a
        // factor of 0.5, and they are used for the track.
        val selectedColorFaded = AppUtils.scaleColorAlpha(context.getSelectedColor(), 0.5f)
        val array = context.theme.obtainStyledAttributes(intArrayOf(R.attr.uncheckedColor))
        val unselectedColor = array.getColor(0, ContextCompat.getColor(context, R.color.grey_700))
        val unselectedColorFaded = AppUtils.scaleColorAlpha(array.getColor(0, ContextCompat.getColor(context, R.color.grey_700)), 0.5f)
        val thumbColors = intArrayOf(unselectedColor, selectedColor)
        val trackColors = intArrayOf(unselectedColorFaded, selectedColorFaded)
        DrawableCompat.setTintList(DrawableCompat.wrap(toggleSwitch.thumbDrawable), ColorStateList(states, thumbColors))
        DrawableCompat.setTintList(DrawableCompat.wrap(toggleSwitch.trackDrawable), ColorStateList(states, trackColors))
        // Recycled only after both unchecked color reads have finished.
        array.recycle()
    }

    /**
     * The switch flips before the listener is called, so the listener receives the new value. For
     * example, a checked switch becomes unchecked and onCheckedChanged(false) is called.
     */
    private fun toggleAndNotify(listener: WeakReference<SwitcherView.OnCheckedListener>?, v: View) {
        toggleSwitch.isChecked = !toggleSwitch.isChecked
        listener?.get()?.onCheckedChanged(toggleSwitch.isChecked)
    }

    fun bind(resId: Int, isChecked: Boolean, text: String, description: String, listener: WeakReference<SwitcherView.OnCheckedListener>?) {
        icon.setImageResource(resId)
        // The icon is always tinted with the selected color, whatever the switch state.
        icon.setColorFilter(context.getSelectedColor())
        // Setting the state here does not reach the weak listener. Only taps routed through
        // toggleAndNotify notify it.
        toggleSwitch.isChecked = isChecked
        titleView.text = text
        descriptionView.text = description
        // Each bind replaces the click handler, so only the latest listener reference receives
        // changes.
        setOnClickListener { v -> toggleAndNotify(listener, v) }
    }
}
