/*
 * Completes a request about friend-accepted pushes. On success the enable flag chooses between
 * storing the turned-on and the turned-off state, then the section is refreshed and the loading
 * dialog closed. On error the same refresh and close happen, and a toast shows the exception's
 * string or a generic error message.
 */
package app.settings

import android.widget.Toast
import com.alsarex.kontakt.R
import app.kontakt.extensions.PushSettingsUtil
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager

class PasswordChangeCallback(private val enable: Boolean, private val fragment: SettingsFragment, private val settings: AccountPushSettings) : APIManager.ActionCallback() {

    override fun onSuccess() {
        if (enable) {
            fragment.context?.let { PushSettingsUtil.saveTurnOnFriendAccepted(it, settings) }
        } else {
            fragment.context?.let { PushSettingsUtil.saveTurnOffFriendAccepted(it, settings) }
        }
        fragment.showSection()
        fragment.progressDialog?.dismiss()
    }

    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)
        fragment.showSection()
        fragment.progressDialog?.dismiss()
        fragment.context?.let {
            Toast.makeText(it, e?.toString() ?: fragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
        }
    }
}
