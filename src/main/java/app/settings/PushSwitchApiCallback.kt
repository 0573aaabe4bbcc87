/*
 * Handles the reply to a chat-notification switch request. Success saves the chat setting as
 * turned on or off according to isEnabled, and failure shows the exception text or a generic
 * message in a toast. Either way, the settings section is shown again and any progress dialog is
 * dismissed.
 */
package app.settings

import android.widget.Toast
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.kontakt.extensions.PushSettingsUtil

internal class PushSwitchApiCallback(
    private val isEnabled: Boolean,
    private val fragment: SettingsFragment,
    private val settings: AccountPushSettings,
) : APIManager.ActionCallback() {
    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)
        fragment.showSection()
        fragment.progressDialog?.dismiss()
        fragment.context?.let {
            Toast.makeText(it, e?.toString() ?: fragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Once the fragment is detached, context is null, and nothing is saved locally even though the
     * request succeeded.
     */
    override fun onSuccess() {
        if (isEnabled) {
            fragment.context?.let {
                PushSettingsUtil.saveTurnOnChat(it, settings)
            }
        } else {
            fragment.context?.let {
                PushSettingsUtil.saveTurnOffChat(it, settings)
            }
        }
        fragment.showSection()
        fragment.progressDialog?.dismiss()
    }
}
