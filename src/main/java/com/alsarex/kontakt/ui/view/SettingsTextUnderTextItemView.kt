/*
 * A clickable settings row that shows a text with a subtext under it and forwards taps to a weakly
 * referenced click listener. Construction inflates the layout, binds both TextViews, sets the
 * theme's selectable background and turns on clickable and focusable, so the row gives touch
 * feedback and can take focus.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.navigation.ThemeUtils
import java.lang.ref.WeakReference

class SettingsTextUnderTextItemView(context: Context) : ConstraintLayout(context) {

  @BindView(R.id.text) lateinit var mText: TextView
  @BindView(R.id.subtext) lateinit var mSubtext: TextView

  init {
    initView(context)
  }

  private fun initView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) {
    inflate(context, R.layout.settings_text_undertext_item_view, this)
    ButterKnife.bind(this)
    ViewCompat.setBackground(this, ThemeUtils.getAttrDrawable(context, R.attr.selectableItemBackground))
    isClickable = true
    isFocusable = true
  }

  fun bind(text: String, subText: String, clickRef: WeakReference<View.OnClickListener>?) {
    mText.text = text
    mSubtext.text = subText
    setOnClickListener(UnderTextClickWrapper(clickRef))
  }

  /**
   * The reference is resolved on each tap, so taps become no-ops once the listener is collected or
   * if no listener was given.
   */
  private class UnderTextClickWrapper(private val clickRef: WeakReference<View.OnClickListener>?) : View.OnClickListener {
    override fun onClick(v: View?) {
      clickRef?.get()?.onClick(v)
    }

  }
}
