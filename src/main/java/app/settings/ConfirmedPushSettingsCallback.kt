/*
 * Handles the API reply to a push-settings change confirmed in a dialog. On success it closes the
 * dialog, stores the friends-of-friends setting locally, and forwards success to the next
 * callback. Both outcomes restore the settings section and dismiss the fragment's progress dialog.
 */
package app.settings

import android.content.DialogInterface
import android.widget.Toast
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.kontakt.extensions.PushSettingsUtil

internal class ConfirmedPushSettingsCallback(
    private val dialog: DialogInterface,
    private val fragment: SettingsFragment,
    private val settings: AccountPushSettings,
    private val isEnabled: Boolean,
    private val next: APIManager.ActionCallback?,
) : APIManager.ActionCallback() {
    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)
        fragment.showSection()
        fragment.progressDialog?.dismiss()
        fragment.context?.let {
            Toast.makeText(it, e?.toString() ?: fragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSuccess() {
        dialog.dismiss()
        fragment.context?.let {
            PushSettingsUtil.saveSetLikeFriendsOfFriends(it, settings)
        }
        // When isEnabled is false, the chain stops here and next never receives onSuccess.
        if (isEnabled) {
            next?.onSuccess()
        }
        fragment.showSection()
        fragment.progressDialog?.dismiss()
    }
}
