/*
 * Completes a message push settings request. On success the enable flag chooses whether
 * PushSettingsUtil stores the toggled message text or the text mode, using the context passed in
 * rather than the fragment's. Both outcomes close the loading dialog and refresh the section, and
 * errors show no toast.
 */
package app.settings

import android.content.Context
import app.kontakt.extensions.PushSettingsUtil
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager

class PushSettingsCallback(private val enable: Boolean, private val context: Context, private val settings: AccountPushSettings, private val fragment: SettingsFragment) : APIManager.ActionCallback() {

    override fun onSuccess() {
        if (enable) {
            PushSettingsUtil.saveToggleMsgText(context, settings)
        } else {
            PushSettingsUtil.saveToggleMsgTextMode(context, settings)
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
