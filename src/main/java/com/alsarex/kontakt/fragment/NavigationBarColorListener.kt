/*
 * Stores the coloured navigation bar switch as a scoped boolean under "navigation_bar_colored",
 * then asks ThemeUtils to refresh the fragment's theme.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import app.settings.SettingsFragment
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import app.util.PrefsHelper

class NavigationBarColorListener internal constructor(
    private val context: Context,
    private val fragment: SettingsFragment
) : SettingsSwitchItemView.SwitchToggleListener {

    override fun onToggled(enabled: Boolean) {

        PrefsHelper.putScopedBoolean(context.applicationContext, "navigation_bar_colored", enabled)
        // Runs after the write, so the refresh happens with the new value already stored.
        ThemeUtils.refreshTheme(fragment)
    }
}
