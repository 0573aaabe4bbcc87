/*
 * Inflates the settings divider layout into a FrameLayout, so the divider can be placed as a
 * single view.
 */
package app.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.alsarex.kontakt.R

class SettingsDividerView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    init {
        inflate(context, R.layout.settings_divider, this)
    }
}
