/*
 * A clickable settings row with a title, a subtitle and an optional trailing next icon, which
 * forwards taps to a weakly referenced listener. Construction inflates and binds the views; bind
 * fills both texts, shows or hides the icon and replaces the click handler.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.navigation.ThemeUtils
import java.lang.ref.WeakReference

class SettingsTextSubtextView(context: Context) : ConstraintLayout(context) {

  @BindView(R.id.next)
  lateinit var mNextImageView: ImageView
  @BindView(R.id.text) lateinit var mText: TextView
  @BindView(R.id.subtext) lateinit var mSubtext: TextView

  init {
    initView(context)
  }

  private fun initView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) {
    inflate(context, R.layout.settings_text_subtext_view, this)
    ButterKnife.bind(this)
    ViewCompat.setBackground(this, ThemeUtils.getAttrDrawable(context, R.attr.selectableItemBackground))
    isClickable = true
    isFocusable = true
  }

  fun bind(text: String, subText: String, showNextImageView: Boolean, clickListener: WeakReference<View.OnClickListener>?) {
    mText.text = text
    mSubtext.text = subText
    // GONE is used rather than INVISIBLE, so a hidden icon takes no space in the layout.
    mNextImageView.visibility = if (showNextImageView) View.VISIBLE else View.GONE
    setOnClickListener(SubtextClickWrapper(clickListener))
  }

  /**
   * The row never keeps the listener alive, and a null or collected reference makes a tap do
   * nothing.
   */
  private class SubtextClickWrapper(private val clickRef: WeakReference<View.OnClickListener>?) : View.OnClickListener {
    override fun onClick(v: View?) {
      clickRef?.get()?.onClick(v)
    }
  }
}
