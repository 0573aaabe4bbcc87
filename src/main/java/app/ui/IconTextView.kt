/*
 * A clickable settings row that shows one line of text and an optional trailing icon. The
 * constructor inflates the layout, hides its leading image and sets a selectable background. Each
 * `bind` then sets the text, its colour, whether the icon is visible and the click target. Clicks
 * reach the listener through a weak reference.
 */
package app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.resolveDrawableAttr
import com.alsarex.kontakt.R
import java.lang.ref.WeakReference

class IconTextView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    private val textView: TextView
    private val iconView: ImageView

    companion object {
        /**
         * Does nothing when no reference was given or its listener has been collected.
         */
        private fun dispatchClick(weakref: WeakReference<View.OnClickListener>?, v: View) {
            weakref?.get()?.onClick(v)
        }
    }

    init {
        val v = inflate(context, R.layout.settings_icon_text_view, this)
        val image: View = v.findViewById(R.id.image)
        image.visibility = View.GONE
        textView = v.findViewById(com.alsarex.kontakt.R.id.text)
        iconView = v.findViewById(R.id.next)
        ViewCompat.setBackground(this,
                resolveDrawableAttr(context, R.attr.selectableItemBackground))
        isClickable = true
        isFocusable = true
    }

    fun bind(
            text: String,
            showIcon: Boolean = false,
            isWarning: Boolean = false,
            isHighlight: Boolean = false,
            isSubText: Boolean = false,
            weakref: WeakReference<View.OnClickListener>? = null
    ) {
        textView.text = text
        // Colour flags are checked in priority order: warning, then highlight, then subtext. When
        // none is set, the text keeps its current colour.
        if (isWarning) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.red_300))
        } else if (isHighlight) {
            textView.setTextColor(context.getSelectedColor())
        } else if (isSubText) {
            // The subtext colour comes from the theme attribute, with `grey_500` used when the
            // theme does not define it.
            val sba = intArrayOf(R.attr.subTextColor)
            val typedArray = context.theme.obtainStyledAttributes(sba)
            textView.setTextColor(typedArray.getColor(0,
                    ContextCompat.getColor(context, R.color.grey_500)))
            typedArray.recycle()
        }
        iconView.visibility = if (showIcon) View.VISIBLE else View.GONE
        // The row stays clickable even when `weakref` is null; a click then has no effect.
        setOnClickListener { dispatchClick(weakref, it) }
    }
}
