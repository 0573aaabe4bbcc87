/*
 * Builds a clickable settings row with an icon, a title and a subtitle. Construction inflates the
 * layout into this view and binds the fields. bind then sets both texts and the icon, and installs
 * a click handler that reaches the caller's listener only through a weak reference.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.navigation.ThemeUtils
import java.lang.ref.WeakReference

class SettingsIconSubTextItemView @JvmOverloads constructor(
        context: Context
    ) : ConstraintLayout(context) {

    @BindView(R.id.image) lateinit var mImage: ImageView
    @BindView(R.id.text) lateinit var mText: TextView
    @BindView(R.id.subtext) lateinit var mSubtext: TextView

    init {
        initView(context, null, 0)
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        ViewGroup.inflate(context, R.layout.settings_icon_sub_text_item_view, this)
        ButterKnife.bind(this)

        j.h.m.v.a(this, ThemeUtils.resolveAttr(context, R.attr.selectableItemBackground))
        // These make the whole row take taps and focus.
        isClickable = true
        isFocusable = true
    }

    fun bind(imageRes: Int, text: String, subText : String, listenerRef: WeakReference<View.OnClickListener>?) {
        mText.text = text
        mSubtext.text = subText
        mImage.setImageResource(imageRes)
        // If the reference is null or its listener has been collected, the row stays clickable but
        // a tap has no effect.
        setOnClickListener(SubTextItemClickListener(listenerRef))
    }
}
