package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import com.alsarex.kontakt.utils.PreferencesHelper

internal class TitlePhotosListener(private val context: Context) : SettingsSwitchItemView.SwitchToggleListener {

    override fun onToggled(enabled: Boolean) {
        // Stores the switch state under "title_photos"; nothing else is refreshed on change.
        PreferencesHelper.putBoolean(context.applicationContext, "title_photos", enabled)
    }
}
