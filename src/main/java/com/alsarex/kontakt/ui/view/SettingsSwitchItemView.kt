/*
 * A settings row that pairs a label with a switch whose thumb and track are tinted from the theme,
 * and that offers several ways to bind toggling. bindWithCallback and bindText flip the switch
 * themselves and then report the new state. The weak variants leave the switch alone and pass its
 * current state to a requester, which sets the final state through a callback. Each bind call
 * replaces the previous click handler, so a reused row reacts only through its latest binding.
 */
package com.alsarex.kontakt.ui.view

import android.content.res.ColorStateList
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.navigation.ThemeUtils
import app.util.AppUtils
import java.lang.ref.WeakReference

class SettingsSwitchItemView(context: Context) : ConstraintLayout(context) {

  @BindView(R.id.switch_button) lateinit var mSwitchButton: SwitchCompat
  @BindView(R.id.text) lateinit var mText: TextView

  init {
    initView(context)
  }

  private fun initView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) {
    inflate(context, R.layout.settings_switcher_view, this)
    ButterKnife.bind(this)
    ViewCompat.setBackground(this, ThemeUtils.getAttrDrawable(context, R.attr.selectableItemBackground))
    isClickable = true
    isFocusable = true

    // The state sets pair with the colour arrays below by index: index 0 matches unchecked (the
    // negated state_checked) and index 1 matches checked, so both colour arrays must list the
    // unchecked colour first.
    val states = arrayOf(
        intArrayOf(-android.R.attr.state_checked),
        intArrayOf(android.R.attr.state_checked)
    )
    val checkedColor = ThemeUtils.getAccentColor(this.context)
    // The track uses the same accent hue as the thumb, with its alpha scaled by 0.5f.
    val checkedTrackColor = AppUtils.scaleColorAlpha(ThemeUtils.getAccentColor(this.context), 0.5f)
    // Unchecked colors come from the theme, falling back to grey
    val array = context.theme.obtainStyledAttributes(intArrayOf(R.attr.uncheckedColor))
    val uncheckedColor = array.getColor(0, ContextCompat.getColor(context, R.color.grey_700))
    val uncheckedTrackColor = AppUtils.scaleColorAlpha(
        array.getColor(0, ContextCompat.getColor(context, R.color.grey_700)), 0.5f)
    val thumbColors = intArrayOf(uncheckedColor, checkedColor)
    val trackColors = intArrayOf(uncheckedTrackColor, checkedTrackColor)

    DrawableCompat.setTintList(DrawableCompat.wrap(mSwitchButton.thumbDrawable),
        ColorStateList(states, thumbColors))
    DrawableCompat.setTintList(DrawableCompat.wrap(mSwitchButton.trackDrawable),
        ColorStateList(states, trackColors))
    // The array is recycled only after both getColor reads, because a TypedArray must not be read
    // after recycle.
    array.recycle()
  }

  fun bindWithCallback(checked: Boolean, text: String, switchCallback: SwitchToggleListener?) {
    mSwitchButton.isChecked = checked
    mText.text = text
    setOnClickListener(object: View.OnClickListener {
      override fun onClick(v: View?) {
        // The switch is flipped before the callback runs, so onToggled gets the new state: a row
        // bound as unchecked reports true on its first tap.
        mSwitchButton.isChecked = !mSwitchButton.isChecked
        switchCallback?.onToggled(mSwitchButton.isChecked)
      }
    })
  }

  fun bindWithWeakCallback(checked: Boolean, text: String, switchCallback: WeakReference<SwitchRequestListener>?) {
    mSwitchButton.isChecked = checked
    mText.text = text
    setOnClickListener(object: View.OnClickListener {
      override fun onClick(v: View?) {
        // The requester gets the state from before the tap, and the switch changes only if it
        // calls onToggled. For example, a row at false stays false until onToggled(true) arrives.
        // Once the requester is collected, taps do nothing.
        switchCallback?.get()?.onToggleRequested(mSwitchButton.isChecked, object : SwitchToggleListener {
          override fun onToggled(value: Boolean) {
            mSwitchButton.isChecked = value
          }
        })
      }
    })
  }

  /**
   * Same as bindWithCallback, for listeners written against OnCheckedListener.
   */
  fun bindText(checked: Boolean, text: String, listener: OnCheckedListener?) {
    mSwitchButton.isChecked = checked
    mText.text = text
    setOnClickListener {
      mSwitchButton.isChecked = !mSwitchButton.isChecked
      listener?.onCheckedChanged(mSwitchButton.isChecked)
    }
  }

  fun bindTextRes(checked: Boolean, textRes: Int, listener: OnCheckedListener?) {
    bindText(checked, context.getString(textRes), listener)
  }

  /**
   * Same as bindWithWeakCallback, for requesters written against ToggleRequester.
   */
  fun bindTextWeak(checked: Boolean, text: String, requester: WeakReference<out ToggleRequester>?) {
    mSwitchButton.isChecked = checked
    mText.text = text
    setOnClickListener {
      // The lambda becomes an OnCheckedListener through SAM conversion of the fun interface. The
      // out projection lets callers pass a reference to any ToggleRequester subclass.
      requester?.get()?.request(mSwitchButton.isChecked) { value -> mSwitchButton.isChecked = value }
    }
  }

  fun interface OnCheckedListener {
    fun onCheckedChanged(checked: Boolean)
  }

  abstract class ToggleRequester {
    abstract fun request(isChecked: Boolean, onResultListener: OnCheckedListener)
  }

  interface SwitchRequestListener {
    fun onToggleRequested(currentState: Boolean, toggleRequest: SwitchToggleListener)
  }

  interface SwitchToggleListener {
    fun onToggled(actualState: Boolean)
  }
}
