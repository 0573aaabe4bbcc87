/*
 * Handles the colored-links switch: writes the choice to BlurSettings2 as 1 or 0 and to the scoped
 * boolean colored_links, then reapplies the theme and redraws the fragment's section, in that
 * order.
 */
package com.alsarex.kontakt.fragment

import app.settings.SettingsFragment
import android.content.Context
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.storage.BlurSettings2
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import app.util.PrefsHelper

internal class ColoredLinksListener(private val context: Context, private val fragment: SettingsFragment) : SettingsSwitchItemView.SwitchToggleListener {

    override fun onToggled(enabled: Boolean) {
        BlurSettings2.setColoredLinks(if (enabled) 1 else 0)
        PrefsHelper.putScopedBoolean(context.applicationContext, "colored_links", enabled)
        ThemeUtils.updateTheme(fragment)
        fragment.showSection()
    }
}
