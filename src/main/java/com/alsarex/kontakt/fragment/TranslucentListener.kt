/*
 * Stores the translucent flag as a scoped boolean, then reapplies the theme; unlike
 * ColoredLinksListener, it writes no BlurSettings2 value and does not redraw the section.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import app.util.PrefsHelper

internal class TranslucentListener(private val context: Context, private val fragment: SettingsFragment) : SettingsSwitchItemView.SwitchToggleListener {

    override fun onToggled(enabled: Boolean) {
        PrefsHelper.putScopedBoolean(context.applicationContext, "translucent", enabled)
        ThemeUtils.updateTheme(fragment)
    }
}
