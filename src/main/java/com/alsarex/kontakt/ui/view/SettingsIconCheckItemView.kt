/*
 * Builds a clickable settings row that shows an icon, a themed label and an optional check mark.
 * Construction inflates the layout into this view and binds the annotated fields. After that, bind
 * fills in the text, colours, check visibility and click handler, and it can be called again to
 * refill the row.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.navigation.ThemeUtils
import java.lang.ref.WeakReference

class SettingsIconCheckItemView @JvmOverloads constructor(
        context: Context
    ) : ConstraintLayout(context) {

    @BindView(R.id.image) lateinit var mImage: ImageView
    @BindView(R.id.text) lateinit var mText: TextView
    @BindView(R.id.check) lateinit var mCheckView: ImageView

    init {
        initView(context, null, 0)
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        ViewGroup.inflate(context, R.layout.settings_icon_check_item_view, this)
        ButterKnife.bind(this)

        j.h.m.v.a(this, ThemeUtils.resolveAttr(context, R.attr.selectableItemBackground))
        // These make the whole row take taps and focus.
        isClickable = true
        isFocusable = true
    }

    fun bind(imageRes: Int, text: String, showCheck: Boolean, listenerRef: WeakReference<View.OnClickListener>?) {
        mText.text = text
        val attrs = intArrayOf(R.attr.mainTextColor)
        // Reads mainTextColor from the text view's theme, falling back to grey_300 when the theme
        // lacks it, and recycles the array right after that one read.
        val ta = mText.context.theme.obtainStyledAttributes(attrs)
        mText.setTextColor(ta.getColor(0, ContextCompat.getColor(context, R.color.grey_300)))
        ta.recycle()
        mCheckView.setColorFilter(ThemeUtils.accentColor(context))
        // The check mark is always tinted with the accent colour; showCheck only decides whether
        // it takes up space (GONE) or shows.
        mCheckView.visibility = if (showCheck) VISIBLE else GONE
        // The weak reference is wrapped so that the row does not keep the listener alive; a null
        // reference still installs a listener, but it ignores clicks.
        setOnClickListener(CheckItemClickListener(listenerRef))
        mImage.setImageResource(imageRes)
    }
}
