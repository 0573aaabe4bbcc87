/*
 * Wraps a themed check box in a row whose whole area toggles it, and reports the new checked state
 * to a weakly held listener.
 */
package app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat.getColor
import androidx.core.widget.CompoundButtonCompat
import app.kontakt.extensions.getSelectedColor
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView.OnCheckedListener
import com.alsarex.kontakt.R
import java.lang.ref.WeakReference

class CheckBoxItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                 defStyleAttr: Int = 0): ConstraintLayout(context, attrs, defStyleAttr) {
    private val layout: ConstraintLayout
    private val checkBox: AppCompatCheckBox


    init {
        View.inflate(context, R.layout.checkbox_item_view, this)
        layout = this.findViewById(R.id.layout)
        checkBox = this.findViewById(R.id.checkbox)

        // The unchecked state set maps to uncheckedColor and the checked set maps to the selected
        // accent colour, pairing by position with the colours array.
        val colorStates = arrayOf(intArrayOf(-android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_checked))
        val color = context.getSelectedColor()
        val a = context.theme.obtainStyledAttributes(intArrayOf(R.attr.uncheckedColor, R.attr.mainTextColor))
        val uncheckedColor = a.getColor(0, getColor(context, R.color.grey_700))
        val base = intArrayOf(uncheckedColor, color)
        val colorList = ColorStateList(colorStates, base)
        // Index 1 is mainTextColor because the indices follow the attribute array passed to
        // obtainStyledAttributes. Both indices fall back to grey_700.
        checkBox.setTextColor(a.getColor(1, getColor(context, R.color.grey_700)))
        a.recycle()
        CompoundButtonCompat.setButtonTintList(checkBox, colorList)
    }

    fun bind(checked: Boolean, text: String, reference: WeakReference<OnCheckedListener>?) {
        checkBox.isChecked = checked
        checkBox.text = text
        // The check box is flipped before the listener runs, so the listener receives the new
        // value. A null or cleared reference just skips the callback.
        layout.setOnClickListener {
            checkBox.isChecked = !checkBox.isChecked
            reference?.get()?.onCheckedChanged(checkBox.isChecked)
        }
    }
}
