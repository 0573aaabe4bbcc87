/*
 * An About-section row built in code. It inflates its layout into itself and takes the theme's
 * selectable background for touch feedback. It is made clickable and focusable before any listener
 * is set.
 */
package ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.alsarex.kontakt.R
import java.lang.ref.WeakReference

/**
 * About-section row: a label with an optional trailing "next" arrow. Clicks go to a weakly held
 * listener.
 */
class AboutItemView(context: Context) : ConstraintLayout(context) {

    private val text: TextView
    private val next: ImageView

    init {
        inflate(context, R.layout.about_item_view, this)
        text = findViewById(R.id.text)
        next = findViewById(R.id.next)
        val array = context.obtainStyledAttributes(intArrayOf(R.attr.selectableItemBackground))
        ViewCompat.setBackground(this, array.getDrawable(0))
        // The typed array is recycled once the drawable has been read from it.
        array.recycle()
        isClickable = true
        isFocusable = true
    }

    fun bind(text: String, showNext: Boolean, clickListener: WeakReference<View.OnClickListener>?) {
        this.text.text = text
        next.visibility = if (showNext) View.VISIBLE else View.GONE
        // Each bind replaces the previous listener. The weak reference is read at every click, so
        // once it is cleared or null, taps do nothing.
        setOnClickListener { v -> clickListener?.get()?.onClick(v) }
    }
}
