/*
 * A clickable single-label settings row that forwards taps to a weakly referenced click listener.
 * Construction inflates the layout, binds the TextView and sets the theme's selectable background,
 * so bind only sets the label and replaces the click handler.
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

class SettingsTextItemView(context: Context) : ConstraintLayout(context) {

  @BindView(R.id.text) lateinit var mText: TextView

  init {
    initView(context)
  }

  private fun initView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) {
    inflate(context, R.layout.settings_text_view, this)
    ButterKnife.bind(this)
    ViewCompat.setBackground(this, ThemeUtils.getAttrDrawable(context, R.attr.selectableItemBackground))
    isClickable = true
    isFocusable = true
  }

  fun bind(text: String, clickListenerRef: WeakReference<View.OnClickListener>?) {
    mText.text = text
    setOnClickListener(TextItemClickWrapper(clickListenerRef))
  }

  /**
   * The listener is held weakly, so the row does not keep it alive, and a collected or null
   * reference turns taps into no-ops.
   */
  private class TextItemClickWrapper(private val clickRef: WeakReference<View.OnClickListener>?) : View.OnClickListener {
    override fun onClick(v: View?) {
      clickRef?.get()?.onClick(v)
    }

  }
}
