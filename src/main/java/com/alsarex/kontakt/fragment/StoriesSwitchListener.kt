/*
 * Saves the stories switch state as a scoped boolean preference under a fixed key.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import app.util.PrefsHelper

class StoriesSwitchListener(private val context: Context) : SettingsSwitchItemView.SwitchToggleListener {

    override fun onToggled(enabled: Boolean) {
        // The application context is used for the write.
        PrefsHelper.putScopedBoolean(context.applicationContext, "title_stories", enabled)
    }

}
