/*
 * Completes a chat push settings request. On success the enable flag chooses whether
 * PushSettingsUtil stores the toggled chat text or the next chat sound mode, and the save is
 * skipped when the fragment has no context. Both outcomes close the loading dialog and refresh the
 * section, and errors show no toast.
 */
package app.settings

import app.kontakt.extensions.PushSettingsUtil
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager

class NotificationSettingsCallback(private val enable: Boolean, private val fragment: SettingsFragment, private val settings: AccountPushSettings) : APIManager.ActionCallback() {

    override fun onSuccess() {
        if (enable) {
            fragment.context?.let { PushSettingsUtil.saveToggleChatText(it, settings) }
        } else {
            fragment.context?.let { PushSettingsUtil.saveCycleChatSoundMode(it, settings) }
        }
        fragment.progressDialog?.dismiss()
        fragment.showSection()
    }

    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)
        fragment.progressDialog?.dismiss()
        fragment.showSection()
    }
}
