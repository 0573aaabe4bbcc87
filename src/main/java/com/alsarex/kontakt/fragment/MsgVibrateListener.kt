/*
 * Stores the switch state as the scoped boolean msg_vibrate, passing the application context
 * rather than the one given to the constructor.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import app.util.PrefsHelper

internal class MsgVibrateListener(private val context: Context) : SettingsSwitchItemView.SwitchToggleListener {

    override fun onToggled(enabled: Boolean) {
        PrefsHelper.putScopedBoolean(context.applicationContext, "msg_vibrate", enabled)
    }
}
