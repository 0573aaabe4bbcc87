/*
 * Renders a clickable settings row with a label, a secondary label and an optional trailing arrow,
 * and forwards clicks to a weakly held listener.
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

class TextSubtextItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                  defStyleAttr: Int = 0):
        ConstraintLayout(context, attrs, defStyleAttr) {
    private val text: TextView
    private val subText: TextView
    private val next: ImageView

    init {
        View.inflate(context, R.layout.settings_text_subtext_view, this)
        text = findViewById(R.id.text)
        subText = findViewById(R.id.subtext)
        next = findViewById(R.id.next)
        ViewCompat.setBackground(this, context.resolveDrawableAttr(R.attr.selectableItemBackground))
        isClickable = true
        isFocusable = true
    }

    fun bind(label: String, subLabel: String, isNextVisible: Boolean, reference: WeakReference<View.OnClickListener>?) {
        text.text = label
        subText.text = subLabel
        // GONE, unlike INVISIBLE, frees the arrow's space in the layout when it is hidden.
        next.visibility = if (isNextVisible) View.VISIBLE else View.GONE
        // Each bind replaces the previous click listener. With a null or cleared reference, clicks
        // only show the ripple.
        this.setOnClickListener {
            reference?.get()?.onClick(it)
        }
    }
}
