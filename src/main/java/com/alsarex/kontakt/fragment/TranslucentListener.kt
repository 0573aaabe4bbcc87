package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.helpers.ThemeUtils
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import com.alsarex.kontakt.utils.PreferencesHelper

internal class TranslucentListener(private val context: Context, private val fragment: SettingsFragment) : SettingsSwitchItemView.SwitchToggleListener {

    override fun onToggled(enabled: Boolean) {
        // Saved before updateTheme runs; unlike ColoredLinksListener, the first tab is not
        // rebuilt.
        PreferencesHelper.putBoolean(context.applicationContext, "translucent", enabled)
        ThemeUtils.updateTheme(fragment)
    }
}
