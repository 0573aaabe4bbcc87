/*
 * A row with a themed checkbox that toggles when the whole layout is clicked and reports the new
 * state through a weakly held listener. initView inflates checkbox_item_view, binds the views and
 * sets the checkbox tint and text color from the theme. bind then sets the starting state, the
 * label and the click handling.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.navigation.ThemeUtils
import java.lang.ref.WeakReference

class CheckBoxItemView : ConstraintLayout {

    @BindView(R.id.checkbox)
    lateinit var mCheckBox: AppCompatCheckBox
    @BindView(R.id.layout)
    lateinit var mLayout: ConstraintLayout

    constructor(context: Context) : super(context) {
        initView(context, null, 0)
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyle: Int) {
        inflate(context, R.layout.checkbox_item_view, this)

        ButterKnife.bind(this)

        // The unchecked entry uses a negated state_checked, so it matches only when the box is
        // unchecked. Colors pair with states by index: the unchecked color first, then the accent.
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_checked), // unchecked
            intArrayOf(android.R.attr.state_checked)  // checked
        )
        val accentColor = context.let { ThemeUtils.getAccentColor(it) }
        val a  = context
            .theme?.obtainStyledAttributes(
            intArrayOf(
                R.attr.uncheckedColor,
                R.attr.mainTextColor
            )
        )
        // Any attribute missing from the theme falls back to grey_700. The typed array is recycled
        // only after both colors have been read.
        val uncheckedColor = a?.getColor(0, ContextCompat.getColor(context, R.color.grey_700))
        val newColorList = ColorStateList(
            states,
            intArrayOf(
                uncheckedColor!!,
                accentColor
            )
        )
        val mainTextColor = a!!.getColor(1, ContextCompat.getColor(context, R.color.grey_700))
        mCheckBox.setTextColor(mainTextColor)
        a.recycle()
        CompoundButtonCompat.setButtonTintList(mCheckBox, newColorList)
    }

    fun bind(checked: Boolean, text: String, listenerRef: WeakReference<SettingsSwitchItemView.SwitchToggleListener>?) {
        mCheckBox.isChecked = checked
        mCheckBox.text = text

        // Each click flips the checkbox first and then reports the new value. If the reference has
        // been cleared, the box still toggles but no listener is told.
        mLayout.setOnClickListener(object: OnClickListener {
            override fun onClick(v: View?) {
                mCheckBox.isChecked = !mCheckBox.isChecked
                listenerRef?.get()?.onToggled(mCheckBox.isChecked)
            }
        })
    }

}
