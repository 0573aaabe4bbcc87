/*
 * A clickable settings row that inflates its own layout, shows a text label and passes clicks on
 * to a weakly held listener.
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

class LogoutButton @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val label: TextView

    init {
        View.inflate(context, R.layout.settings_logout_button_view, this)
        label = findViewById(R.id.text)

        // The theme's selectable background provides touch feedback.
        ViewCompat.setBackground(this, context.resolveDrawableAttr(R.attr.selectableItemBackground))
        isClickable = true
        isFocusable = true
    }

    internal fun bindText(text: String, clickListenerRef: WeakReference<View.OnClickListener>?) {
        label.text = text
        // Each call replaces the previous listener; if the reference is null or its listener has
        // been collected, clicks do nothing.
        setOnClickListener { v -> clickListenerRef?.get()?.onClick(v) }
    }
}
