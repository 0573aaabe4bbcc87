/*
 * Builds a clickable settings row with an icon, a title and a second line of text; bind fills the
 * three children and installs the click handler.
 */
package app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import app.kontakt.extensions.resolveDrawableAttr
import com.alsarex.kontakt.R
import java.lang.ref.WeakReference

class SubTextItemView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ConstraintLayout(context, attrs, defStyle) {

    private val titleView: TextView
    private val subTextView: TextView
    private val iconView: ImageView

    init {
        inflate(context, R.layout.settings_icon_sub_text_item_view, this)

        titleView = findViewById(R.id.text)
        subTextView = findViewById(R.id.subtext)
        iconView = findViewById(R.id.image)

        // The selectable background is resolved from the theme so the row shows the standard press
        // feedback.
        ViewCompat.setBackground(this, context.resolveDrawableAttr(R.attr.selectableItemBackground))

        isClickable = true
        isFocusable = true
    }

    fun bind(iconResId: Int, text: String, subText: String, listener: WeakReference<View.OnClickListener>?) {
        titleView.text = text
        subTextView.text = subText

        iconView.setImageResource(iconResId)

        // The listener is held weakly, so a click after its target is collected does nothing.
        setOnClickListener { view -> invokeListener(listener, view) }
    }

    private fun invokeListener(listener: WeakReference<View.OnClickListener>?, view: View) {
        listener?.get()?.onClick(view)
    }
}
