/*
 * Builds a clickable settings row with an icon, a title and a check mark, inflated into this
 * ConstraintLayout. The constructor finds the three children and sets the theme's selectable
 * background; bind then fills them and installs the click handler, so the row shows no real data
 * until bind runs.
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

class CheckItemView2(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): ConstraintLayout(context, attrs, defStyle) {

    private val titleView: TextView
    private val icon: ImageView
    private val checkView: ImageView

    init {
        inflate(context, R.layout.settings_icon_check_item_view, this)

        icon = findViewById(R.id.image)
        titleView = findViewById(R.id.text)
        checkView = findViewById(R.id.check)

        ViewCompat.setBackground(this, context.resolveDrawableAttr(R.attr.selectableItemBackground))

        isClickable = true
        isFocusable = true
    }

    fun bind(iconResId: Int, text: String, checked: Boolean, listener: WeakReference<View.OnClickListener>?) {
        titleView.text = text

        // Reads mainTextColor from the title's theme, falling back to grey_300 when it is unset;
        // the TypedArray is recycled right after reading, so it must not be touched past that
        // point.
        val a = titleView.context.theme.obtainStyledAttributes(intArrayOf(R.attr.mainTextColor))
        val color = a.getColor(0, ContextCompat.getColor(context, R.color.grey_300))
        titleView.setTextColor(color)
        a.recycle()

        checkView.setColorFilter(context.getSelectedColor())
        checkView.visibility = if (checked) View.VISIBLE else View.GONE

        // The listener is held weakly: once its target is collected, a click does nothing.
        setOnClickListener { view -> invokeListener(listener, view) }

        icon.setImageResource(iconResId)
    }

    private fun invokeListener(listener: WeakReference<View.OnClickListener>?, view: View) {
        listener?.get()?.onClick(view)
    }
}
