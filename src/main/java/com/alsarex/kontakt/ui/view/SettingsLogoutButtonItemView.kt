/*
 * A clickable settings row that shows one label and forwards taps to a click listener held only
 * through a weak reference. The constructor inflates the layout and binds the views, so bind can
 * be called right after construction, and again later to relabel the row.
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

class SettingsLogoutButtonItemView(context: Context) : ConstraintLayout(context) {

  @BindView(R.id.text) lateinit var mText: TextView

  init {
    initView(context)
  }

  private fun initView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) {
    inflate(context, R.layout.settings_logout_button_view, this)
    ButterKnife.bind(this)
    ViewCompat.setBackground(this, ThemeUtils.getAttrDrawable(context, R.attr.selectableItemBackground))
    isClickable = true
    isFocusable = true
  }

  fun bind(text: String, clickListener: WeakReference<View.OnClickListener>?) {
    mText.text = text
    setOnClickListener(LogoutClickWrapper(clickListener))
  }

  /**
   * The reference is resolved on every tap, so once the listener is garbage-collected, or if the
   * reference is null, the tap does nothing.
   */
  private class LogoutClickWrapper(private val clickRef: WeakReference<View.OnClickListener>?): View.OnClickListener {
    override fun onClick(v: View?) {
      clickRef?.get()?.onClick(v)
    }
  }
}
