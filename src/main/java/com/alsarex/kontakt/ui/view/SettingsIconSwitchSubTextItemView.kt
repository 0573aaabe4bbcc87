/*
 * Builds a settings row with an icon, a title, a description and a switch whose thumb and track
 * are tinted from the theme. Construction inflates the layout, binds the fields and sets the tints
 * once. bind fills in the content, and then a tap anywhere on the row flips the switch and reports
 * the new state to a weakly held toggle listener.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.utils.ColorUtils
import java.lang.ref.WeakReference

class SettingsIconSwitchSubTextItemView @JvmOverloads constructor(
        context: Context
    ) : ConstraintLayout(context) {

    @BindView(R.id.image) lateinit var mImage: ImageView
    @BindView(R.id.text) lateinit var mText: TextView
    @BindView(R.id.description) lateinit var mDescriptionText: TextView
    @BindView(R.id.switch_button) lateinit var mSwitchButton: SwitchCompat

    init {
        initView(context, null, 0)
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        ViewGroup.inflate(context, R.layout.settings_icon_switch_subtext_view, this)
        ButterKnife.bind(this)

        j.h.m.v.a(this, ThemeUtils.resolveAttr(context, R.attr.selectableItemBackground))
        isClickable = true
        isFocusable = true

        // Tint the switch thumb and track for the unchecked and checked states
        val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))

        // The checked colours come from the theme accent: the thumb uses it as is, and the track
        // uses what ColorUtils.withAlpha returns for 0.5f.
        val accentColor = ThemeUtils.accentColor(getContext())
        val accentTransparentColor = ColorUtils.withAlpha(ThemeUtils.accentColor(getContext()), 0.5f)
        var ta = context.theme.obtainStyledAttributes(intArrayOf(R.attr.uncheckedColor))
        // uncheckedColor comes from the theme slot, falling back to grey_700; the track variant
        // reads the same slot again and passes it through withAlpha with 0.5f.
        val uncheckedColor = ta.getColor(0, ContextCompat.getColor(context, R.color.grey_700))
        val uncheckedTransparentColor = ColorUtils.withAlpha(ta.getColor(0, ContextCompat.getColor(context, R.color.grey_700)), 0.5f)

        // Index i of each colour array pairs with states[i], so an unchecked switch gets
        // uncheckedColor on its thumb and a checked one gets the accent.
        val thumbColorStateList = intArrayOf(uncheckedColor, accentColor)
        val trackColorStateList = intArrayOf(uncheckedTransparentColor, accentTransparentColor)

        DrawableCompat.setTintList(DrawableCompat.wrap(mSwitchButton.thumbDrawable), ColorStateList(states, thumbColorStateList))
        DrawableCompat.setTintList(DrawableCompat.wrap(mSwitchButton.trackDrawable), ColorStateList(states, trackColorStateList))
        // The array is recycled only after both reads from ta are done.
        ta.recycle()
    }

    fun bind(imageRes: Int, checked: Boolean, text: String, description: String, reference: WeakReference<SettingsSwitchItemView.SwitchSubTextToggleListener>?) {
        mImage.setImageResource(imageRes)
        mImage.setColorFilter(ThemeUtils.accentColor(context))
        mSwitchButton.isChecked = checked
        mText.text = text
        mDescriptionText.text = description
        setOnClickListener {
            // The switch flips before the callback so that onToggled receives the new state; if
            // the listener has been collected, the switch still flips but nobody is told.
            mSwitchButton.isChecked = !mSwitchButton.isChecked
            reference?.get()?.onToggled(mSwitchButton.isChecked)
        }
    }
}
