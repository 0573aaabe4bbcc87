/*
 * Handles a push-notification switch for one AccountPushSettings object. It shows a loading dialog
 * held in the fragment's settingsHolder, updates the settings through AccountPushStore and sends
 * settings.settings to VkApi. The callback persists the change only on success; on success or
 * error it dismisses the dialog and redraws the section.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.R
import com.alsarex.kontakt.helpers.AccountPushStore
import com.alsarex.kontakt.model.AccountPushSettings
import api.APIManager as CommentRepository
import com.alsarex.kontakt.network.api.VkApi
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import com.vk.api.sdk.exceptions.VKApiExecutionException
import progress.LoadingDialog

internal class PushSettingsListener(private val context: Context,
                                    private val fragment: SettingsFragment,
                                    val settings: AccountPushSettings,
                                    val list: ArrayList<LayoutItem>) : SettingsSwitchItemView.SwitchToggleListener {
    override fun onToggled(enabled: Boolean) {

        fragment.apply {
            settingsHolder = LoadingDialog(this@PushSettingsListener.context)
            settingsHolder?.show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
        }

        // Runs before the request is built, while the matching store call waits for the server's
        // success.
        if (enabled) AccountPushStore.applyEnabled(settings) else AccountPushStore.applyDisabled(settings)
        VkApi.setPushSettings(settings.settings, callback = object : CommentRepository.ActionCallback() {
            override fun onSuccess() {
                if (enabled) {
                    AccountPushStore.storeEnabled(context, settings)
                } else {
                    AccountPushStore.storeDisabled(context, settings)
                }
                fragment.settingsHolder?.dismiss()

                fragment.showSection()
            }

            override fun onError(e: VKApiExecutionException) {
                // Runs the base onError first, then closes the dialog and redraws without storing
                // anything.
                super.onError(e)
                fragment.settingsHolder?.dismiss()

                fragment.showSection()
            }
        })
    }
}
