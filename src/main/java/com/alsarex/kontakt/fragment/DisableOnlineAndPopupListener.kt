/*
 * Posts UpdateForceToast on every toggle and stores the switch state unchanged under
 * disableOnlineAndPopup, unlike the two incognito listeners, which store the inverse.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.events.UpdateForceToast
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import app.util.PrefsHelper
import org.greenrobot.eventbus.EventBus

internal class DisableOnlineAndPopupListener(private val context: Context) : SettingsSwitchItemView.SwitchToggleListener {
    override fun onToggled(enabled: Boolean) {
        EventBus.getDefault().post(UpdateForceToast())
        PrefsHelper.putScopedBoolean(context, "disableOnlineAndPopup", enabled)
    }
}
