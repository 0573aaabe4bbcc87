/*
 * A settings row that shows one line of text and forwards clicks to a listener it holds only
 * through a WeakReference, so the row does not keep that listener alive.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.alsarex.kontakt.R
import java.lang.ref.WeakReference

class SettingsSubTextItemView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.settings_subtext_view, this)
    }

    private val text: TextView = findViewById(R.id.text)

    fun bind(text: String, listener: WeakReference<OnClickListener>?) {
        this.text.text = text
        // Each bind replaces the previous click handler. If the reference is null or its listener
        // has been collected, a click does nothing.
        setOnClickListener { view: View ->
            listener?.let {
                val clickListener = it.get()
                clickListener?.onClick(view)
            }
        }
    }
}
