/*
 * Renders a clickable settings row with a label and a check mark that is shown only when the item
 * is checked, and forwards clicks to a weakly held listener.
 */
package app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat.getColor
import androidx.core.view.ViewCompat
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.resolveDrawableAttr
import com.alsarex.kontakt.R
import java.lang.ref.WeakReference

class CheckItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                              defStyleAttr: Int = 0): ConstraintLayout(context, attrs, defStyleAttr) {

    private val text: TextView
    private val check: ImageView

    init {
        View.inflate(context, R.layout.settings_check_item_view, this)
        text = findViewById(R.id.text)
        check = findViewById(R.id.check)
        // The ripple background, together with being clickable and focusable, makes the whole row
        // respond to touch and focus.
        ViewCompat.setBackground(this, context.resolveDrawableAttr(R.attr.selectableItemBackground))
        isClickable = true
        isFocusable = true
    }

    fun bind(label: String, isChecked: Boolean, reference: WeakReference<View.OnClickListener>?) {
        text.text = label
        val a = text.context.theme.obtainStyledAttributes(intArrayOf(R.attr.mainTextColor))
        // Falls back to grey_300 when the theme has no mainTextColor.
        val color = a.getColor(0, getColor(context, R.color.grey_300))
        text.setTextColor(color)
        a.recycle()
        check.setColorFilter(context.getSelectedColor())
        if (!isChecked) {
            check.visibility = View.GONE
        } else {
            check.visibility = View.VISIBLE
        }
        // The clicked view itself is passed on, so one listener can tell rows apart.
        this.setOnClickListener {
            reference?.get()?.onClick(it)
        }
    }

    /**
     * Changes only the check mark, leaving the label and the listener from bind as they are.
     */
    fun setChecked(isChecked: Boolean) {
        check.visibility = if (isChecked) View.VISIBLE else View.GONE
    }
}
