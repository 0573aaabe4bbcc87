/*
 * Posts UpdateForceToast on every toggle and stores the inverted switch state under
 * disableIncognitoToast: switch on saves false, switch off saves true.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.events.UpdateForceToast
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import app.util.PrefsHelper
import org.greenrobot.eventbus.EventBus

internal class DisableIncognitoToastListener(private val context: Context) : SettingsSwitchItemView.SwitchToggleListener {
    override fun onToggled(enabled: Boolean) {
        EventBus.getDefault().post(UpdateForceToast())
        PrefsHelper.putScopedBoolean(context, "disableIncognitoToast", !enabled)
    }
}
