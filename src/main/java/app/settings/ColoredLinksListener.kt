/*
 * Applies the colored links switch by passing 1 or 0 to ColorSettings and storing the boolean in
 * scoped preferences, then reapplies the fragment's system bars and redraws the settings section.
 */
package app.settings

import android.content.Context
import app.data.ColorSettings
import app.kontakt.extensions.applyFragmentSystemBars
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import app.util.PrefsHelper

class ColoredLinksListener(private val context: Context, private val fragment: SettingsFragment) : SwitcherView.OnCheckedListener {
    override fun onCheckedChanged(checked: Boolean) {
        ColorSettings.setColoredLinks(if (checked) 1 else 0)
        PrefsHelper.putScopedBoolean(context.applicationContext, "colored_links", checked)
        fragment.applyFragmentSystemBars()
        fragment.showSection()
    }
}
