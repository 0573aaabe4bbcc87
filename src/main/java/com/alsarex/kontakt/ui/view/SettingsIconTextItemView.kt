/*
 * Builds a clickable settings row with an icon, a label and an optional forward arrow, where bind
 * picks one colour style for both label and icon. Construction inflates the layout and binds the
 * fields. bind then sets the content, the colour, the arrow's visibility and a click handler that
 * wraps the weak listener reference.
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

class SettingsIconTextItemView @JvmOverloads constructor(
        context: Context
    ) : ConstraintLayout(context) {

    @BindView(R.id.image) lateinit var mImage: ImageView
    @BindView(R.id.text) lateinit var mText: TextView
    @BindView(R.id.next) lateinit var mNextItemView: ImageView

    init {
        initView(context, null, 0)
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        ViewGroup.inflate(context, R.layout.settings_icon_text_view, this)
        ButterKnife.bind(this)

        j.h.m.v.a(this, ThemeUtils.resolveAttr(context, R.attr.selectableItemBackground))
        isClickable = true
        isFocusable = true
    }

    fun bind(imageRes: Int, text: String, showNext: Boolean = false, isRed: Boolean = false, isAccent: Boolean = false, isSubtle: Boolean = false, reference: WeakReference<View.OnClickListener>? = null) {
        mText.text = text
        mImage.setImageResource(imageRes)
        // The flags are checked in the order red, accent, subtle, so the first true one wins:
        // bind(icon, "Delete", isRed = true, isAccent = true) gives red text and a red icon.
        if(isRed) {
            val red = ContextCompat.getColor(context, R.color.red_300)
            mText.setTextColor(red)
            mImage.setColorFilter(red)
        } else if (isAccent) {
            val accent = ThemeUtils.accentColor(context)
            mText.setTextColor(accent)
            mImage.setColorFilter(accent)
        } else if (isSubtle) {
            val attrs = intArrayOf(R.attr.subTextColor)
            // subTextColor is read from the theme with grey_500 as the fallback, and the array is
            // recycled once that colour is taken.
            val ta = context.theme.obtainStyledAttributes(attrs)
            val subTextColor = ta.getColor(0, ContextCompat.getColor(context, R.color.grey_500))
            mText.setTextColor(subTextColor)
            mImage.setColorFilter(subTextColor)
            ta.recycle()
        } else {
            // With no style flag, only the icon is tinted with the accent; the label colour is not
            // set here.
            mImage.setColorFilter(ThemeUtils.accentColor(context))
        }

        mNextItemView.visibility = if (showNext) VISIBLE else GONE
        setOnClickListener(TextItemClickListener(reference))
    }
}
