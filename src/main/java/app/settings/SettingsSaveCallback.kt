/*
 * Finishes a settings save request for SettingsFragment: in both outcomes it dismisses the
 * progress dialog and calls showSection, and only on success, with the fragment still attached, it
 * stores settings through PushSettingsUtil.
 */
package app.settings

import api.APIManager
import app.kontakt.extensions.PushSettingsUtil
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException

class SettingsSaveCallback(private val fragment: SettingsFragment, private val settings: AccountPushSettings) : APIManager.ActionCallback() {
    override fun onError(exception: VKApiExecutionException?) {
        super.onError(exception)
        fragment.progressDialog?.dismiss()
        fragment.showSection()
    }

    override fun onSuccess() {
        if (fragment.context != null)
            PushSettingsUtil.saveToggleMsgSound(fragment.context!!, settings)
        fragment.progressDialog?.dismiss()
        fragment.showSection()
    }
}
