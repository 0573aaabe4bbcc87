package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import com.alsarex.kontakt.utils.PreferencesHelper

internal class FingerprintEntranceListener(private val context: Context) : SettingsSwitchItemView.SwitchToggleListener {

    override fun onToggled(enabled: Boolean) {
        // Written directly; PinEntranceListener clears this key when the PIN is turned off.
        PreferencesHelper.putBoolean(context, "fingerprint_entrance_enable", enabled)
    }
}
