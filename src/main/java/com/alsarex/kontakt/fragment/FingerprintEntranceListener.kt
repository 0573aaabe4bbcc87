/*
 * Stores the switch state as the scoped boolean fingerprint_entrance_enable; PinEntranceListener
 * also clears this key when the PIN is turned off.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import app.util.PrefsHelper

internal class FingerprintEntranceListener(private val context: Context) : SettingsSwitchItemView.SwitchToggleListener {

    override fun onToggled(enabled: Boolean) {
        PrefsHelper.putScopedBoolean(context, "fingerprint_entrance_enable", enabled)
    }
}
