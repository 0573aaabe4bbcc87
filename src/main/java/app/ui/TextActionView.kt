/*
 * A clickable settings row that shows a single text label. The constructor sets a selectable
 * background, and `bind` sets the text and sends clicks to a listener held through a weak
 * reference.
 */
package app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import app.kontakt.extensions.resolveDrawableAttr
import com.alsarex.kontakt.R
import java.lang.ref.WeakReference

class TextActionView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    private val titleView: TextView

    init {
        inflate(context, R.layout.settings_text_view, this)
        titleView = findViewById(com.alsarex.kontakt.R.id.text)
        ViewCompat.setBackground(this, context.resolveDrawableAttr(
            R.attr.selectableItemBackground))
        isClickable = true
        isFocusable = true
    }
    
    companion object {
        /**
         * Clicks are ignored when the reference is null or its listener has been collected.
         */
        private fun dispatchClick(weakref: WeakReference<View.OnClickListener>?, v: View) {
            weakref?.get()?.onClick(v)
        }
    }

    fun bind(text: String, weakref: WeakReference<View.OnClickListener>?) {
        titleView.text = text
        // Each bind replaces the previous click handler.
        setOnClickListener { dispatchClick(weakref, it) }
    }
}
