/*
 * Posts UpdateForceToast on every toggle and stores the inverse of the switch state under
 * disableIncognitoPopup, so a switch that is on saves false.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.events.UpdateForceToast
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import app.util.PrefsHelper
import org.greenrobot.eventbus.EventBus

internal class DisableIncognitoPopupListener(private val context: Context) : SettingsSwitchItemView.SwitchToggleListener {
    override fun onToggled(enabled: Boolean) {
        EventBus.getDefault().post(UpdateForceToast())
        PrefsHelper.putScopedBoolean(context, "disableIncognitoPopup", !enabled)
    }
}
