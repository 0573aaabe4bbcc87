/*
 * Builds a clickable settings row with a text label and an accent-tinted check mark that is either
 * shown or removed from layout. bind fills the row from theme colours and routes clicks through a
 * weak reference, so the row does not keep its listener alive.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.navigation.ThemeUtils
import java.lang.ref.WeakReference

class SettingsCheckItemView(context: Context) : ConstraintLayout(context) {
    @BindView(R.id.check_view)
    lateinit var mCheckView: ImageView
    @BindView(R.id.text)
    lateinit var mText: TextView

    init {
        this.initView(context, null, 0)
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        inflate(context, R.layout.settings_check_item_view, this)
        ButterKnife.bind(this)

        // The theme's selectable background, together with the clickable and focusable flags,
        // gives the row touch feedback.
        ViewCompat.setBackground(this, ThemeUtils.getThemeDrawable(context,
                R.attr.selectableItemBackground))
        isClickable = true
        isFocusable = true
    }

    fun setChecked(checked: Boolean) {
        mCheckView.visibility = if (checked) View.VISIBLE else View.GONE
    }

    fun bind(text: String, checked: Boolean, listenerRef: WeakReference<OnClickListener>?) {
        mText.text = text

        // Index 0 of the TypedArray maps to mainTextColor, and grey_300 is used when the theme
        // does not define it. The array is recycled once the colour is read.
        val attrs = intArrayOf(R.attr.mainTextColor)
        val ta = mText.context.theme.obtainStyledAttributes(attrs)
        val defFormColor = ContextCompat.getColor(context, R.color.grey_300)
        val color = ta.getColor(0, defFormColor)
        mText.setTextColor(color)
        ta.recycle()

        mCheckView.setColorFilter(ThemeUtils.getAccentColor(context))
        mCheckView.visibility = if (checked) View.VISIBLE else View.GONE

        // A null listenerRef still installs a listener, but that listener does nothing on click.
        setOnClickListener(WeakClickListener(listenerRef))
    }
}
