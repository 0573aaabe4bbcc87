package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import com.alsarex.kontakt.utils.PreferencesHelper

/**
 * Stores the news flag locally. No server request is made.
 */
class NewsSwitchListener(private val context: Context) : SettingsSwitchItemView.SwitchToggleListener {

    override fun onToggled(enabled: Boolean) {
        // Saved under "title_news". Renaming the key drops any value already saved.
        PreferencesHelper.putBoolean(context.applicationContext, "title_news", enabled)
    }

}
