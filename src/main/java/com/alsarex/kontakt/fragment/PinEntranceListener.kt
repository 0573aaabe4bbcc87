/*
 * Handles the PIN-entrance switch. Turning it on saves nothing directly: it registers a callback
 * with AppLockManager and asks for a PIN, and only onSuccess stores pin_entrance_enable and
 * redraws the section. Turning it off clears the fingerprint and PIN flags together.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.storage.AppLockManager
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import app.util.PrefsHelper

internal class PinEntranceListener(private val context: Context,
                                   private val fragment: SettingsFragment,
                                   val list: ArrayList<LayoutItem>) : SettingsSwitchItemView.SwitchToggleListener {

    override fun onToggled(enabled: Boolean) {
        if (enabled) {
            // When the fragment has no activity, no PIN is requested and nothing is stored.
            fragment.activity?.apply {
                val callback = object : AppLockManager.FingerprintCallback() {
                    override fun onSuccess() {
                        PrefsHelper.putScopedBoolean(context, "pin_entrance_enable", true)

                        fragment.showSection()
                    }

                    override fun onFailure() {
                    }
                }
                AppLockManager.setCallback(callback)
                AppLockManager.requestPin(this)
            }
        } else {
            PrefsHelper.putScopedBoolean(context, "fingerprint_entrance_enable", false)
            PrefsHelper.putScopedBoolean(context, "pin_entrance_enable", false)

            fragment.showSection()

        }
    }
}
