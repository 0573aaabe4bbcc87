/*
 * Handles the reply to a notification toggle request. On success with isEnabled true it saves the
 * chat-text toggle; with isEnabled false it saves message notifications as turned off. Either
 * outcome refreshes the section and dismisses the progress dialog.
 */
package app.settings

import android.widget.Toast
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.kontakt.extensions.PushSettingsUtil

internal class PushToggleApiCallback(
    private val isEnabled: Boolean,
    private val fragment: SettingsFragment,
    private val settings: AccountPushSettings,
) : APIManager.ActionCallback() {
    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)
        fragment.showSection()
        fragment.progressDialog?.dismiss()
        fragment.context?.let {
            // Shows e.message rather than e.toString(); a null exception or a null message falls
            // back to the generic string.
            Toast.makeText(it, e?.message ?: it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSuccess() {
        if (isEnabled) {
            fragment.context?.let {
                PushSettingsUtil.saveToggleChatText(it, settings)
            }
        } else {
            fragment.context?.let {
                PushSettingsUtil.saveTurnOffMsg(it, settings)
            }
        }
        fragment.showSection()
        fragment.progressDialog?.dismiss()
    }
}
