/*
 * After a successful request, stores the birthday push setting locally as turned on or off
 * according to isEnabled. Either outcome refreshes the section and dismisses the progress dialog.
 * The error path shows no toast.
 */
package app.settings

import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager
import app.kontakt.extensions.PushSettingsUtil

internal class PushSettingsSaveCallback(
    private val isEnabled: Boolean,
    private val fragment: SettingsFragment,
    private val settings: AccountPushSettings,
) : APIManager.ActionCallback() {
    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)
        fragment.showSection()
        fragment.progressDialog?.dismiss()
    }

    override fun onSuccess() {
        if (isEnabled) {
            fragment.context?.let {
                PushSettingsUtil.saveTurnOnBirthday(it, settings)
            }
        } else {
            fragment.context?.let {
                PushSettingsUtil.saveTurnOffBirthday(it, settings)
            }
        }
        fragment.showSection()
        fragment.progressDialog?.dismiss()
    }
}
