/*
 * A settings row with an icon, a label and an optional trailing arrow, colored by one of several
 * modes, that passes taps to a listener held through a weak reference. init inflates the layout
 * and makes the row clickable with a ripple background. setContent turns a string resource into
 * text and delegates to bind, which sets the text, icon, colors, arrow visibility and click
 * handler. The row never keeps the listener alive, so once the listener has been collected, taps
 * do nothing.
 */
package app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.resolveDrawableAttr
import com.alsarex.kontakt.R
import java.lang.ref.WeakReference

class IconTextView2 @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : androidx.constraintlayout.widget.ConstraintLayout(context, attrs, defStyleAttr) {

    private val icon: ImageView
    private val textView: TextView
    private val nextArrow: ImageView

    init {
        View.inflate(context, R.layout.settings_icon_text_view, this)
        icon = findViewById(R.id.image)
        textView = findViewById(R.id.text)
        nextArrow = findViewById(R.id.next)
        ViewCompat.setBackground(this, context.resolveDrawableAttr(R.attr.selectableItemBackground))
        isClickable = true
        isFocusable = true
    }

    /**
     * A null reference and a reference whose target has been collected both end silently without a
     * call.
     */
    private fun dispatchClick(listener: WeakReference<OnClickListener>?, v: View) {
        listener?.get()?.onClick(v)
    }

    /**
     * Takes the same defaults as bind and differs only in reading the label from a string
     * resource.
     */
    fun setContent(resId: Int, textId: Int, withArrow: Boolean = false, isRed: Boolean = false, isBlue: Boolean = false, isGrey: Boolean = false, listener: WeakReference<OnClickListener>? = null) {
        bind(resId, context.getString(textId), withArrow, isRed, isBlue, isGrey, listener)
    }

    fun bind(resId: Int, text: String, withArrow: Boolean = false, isRed: Boolean = false, isBlue: Boolean = false, isGrey: Boolean = false, listener: WeakReference<OnClickListener>? = null) {
        textView.text = text
        icon.setImageResource(resId)
        // Red takes precedence over blue, blue over grey; otherwise only the icon is tinted
        if (isRed) {
            val color = ContextCompat.getColor(context, R.color.red_300)
            textView.setTextColor(color)
            icon.setColorFilter(color)
        } else if (isBlue) {
            val selectedColor = context.getSelectedColor()
            textView.setTextColor(selectedColor)
            icon.setColorFilter(selectedColor)
        } else if (isGrey) {
            // Grey reads subTextColor from the theme and falls back to grey_500. The attribute
            // array is recycled only after the color has been read.
            val array = context.theme.obtainStyledAttributes(intArrayOf(R.attr.subTextColor))
            val greyColor = array.getColor(0, ContextCompat.getColor(context, R.color.grey_500))
            textView.setTextColor(greyColor)
            icon.setColorFilter(greyColor)
            array.recycle()
        } else {
            icon.setColorFilter(context.getSelectedColor())
        }
        nextArrow.visibility = if (withArrow) View.VISIBLE else View.GONE
        // Each bind replaces the click handler, so only the latest listener reference is used.
        setOnClickListener { v -> dispatchClick(listener, v) }
    }
}
