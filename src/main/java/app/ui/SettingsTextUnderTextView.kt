package app.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import app.kontakt.extensions.resolveDrawableAttr
import com.alsarex.kontakt.R
import java.lang.ref.WeakReference

/**
 * Settings item with text and under text views as list item
 */
class SettingsTextUnderTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val titleView: TextView
    private val subtitleView: TextView

    /**
     * Clickable and focusable let the selectable background show pressed and focus states.
     */
    init {
        inflate(context, R.layout.settings_text_undertext_item_view, this)

        titleView = findViewById(R.id.text)
        subtitleView = findViewById(R.id.subtext)
        ViewCompat.setBackground(this, context.resolveDrawableAttr(R.attr.selectableItemBackground))
        isClickable = true
        isFocusable = true
    }

    /**
     * Sets the texts and the click listener of the item
     *
     * @param text text of the title view
     * @param subText text of the view under the title
     * @param listener weakly held click listener
     */
    fun bind(text: String, subText: String, listener: WeakReference<OnClickListener>?) {
        titleView.text = text
        subtitleView.text = subText
        // Clicks do nothing when the listener reference is null or has been cleared. The item does
        // not keep the listener alive.
        this.setOnClickListener {
            listener?.get()?.onClick(it)
        }
    }
}
