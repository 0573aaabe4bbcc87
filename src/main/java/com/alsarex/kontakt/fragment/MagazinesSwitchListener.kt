/*
 * Saves the magazines switch state with PrefsHelper.putScopedBoolean under the key
 * "title_magazines", using the application context.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import app.util.PrefsHelper

class MagazinesSwitchListener(val context: Context) : SettingsSwitchItemView.SwitchToggleListener {
    override fun onToggled(toggled: Boolean) {
        PrefsHelper.putScopedBoolean(context.applicationContext, "title_magazines", toggled)
    }
}
