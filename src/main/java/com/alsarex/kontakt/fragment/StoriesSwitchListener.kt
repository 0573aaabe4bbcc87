package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import com.alsarex.kontakt.utils.PreferencesHelper

/**
 * Stores the stories flag locally. No server request is made.
 */
class StoriesSwitchListener(private val context: Context) : SettingsSwitchItemView.SwitchToggleListener {

    override fun onToggled(enabled: Boolean) {
        // Saved under "title_stories". Renaming the key drops any value already saved.
        PreferencesHelper.putBoolean(context.applicationContext, "title_stories", enabled)
    }

}
