/*
 * Records the outcome of a request that changes the group-acceptance push setting. On success it
 * saves the setting as turned on or off, depending on isEnabled. On failure it shows the exception
 * text or a generic message. Both paths refresh the settings section and dismiss the progress
 * dialog.
 */
package app.settings

import android.widget.Toast
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.kontakt.extensions.PushSettingsUtil

internal class PushSettingsApiCallback(
    private val isEnabled: Boolean,
    private val fragment: SettingsFragment,
    private val settings: AccountPushSettings,
) : APIManager.ActionCallback() {
    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)
        fragment.showSection()
        fragment.progressDialog?.dismiss()
        fragment.context?.let {
            Toast.makeText(it, e?.toString() ?: it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Local settings are written only here, so a failed call leaves them as they were.
     */
    override fun onSuccess() {
        if (isEnabled) {
            fragment.context?.let {
                PushSettingsUtil.saveTurnOnGroupAccepted(it, settings)
            }
        } else {
            fragment.context?.let {
                PushSettingsUtil.saveTurnOffGroupAccepted(it, settings)
            }
        }
        fragment.showSection()
        fragment.progressDialog?.dismiss()
    }
}
