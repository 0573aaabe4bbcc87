/*
 * Completion handler for the request that saves the friends-of-friends mention choice. On success
 * it closes the choice dialog, stores the choice locally, passes success to the caller's callback
 * only when invokeCallback is true, then redraws the fragment and hides the loading dialog. On
 * error the choice dialog stays open.
 */
package app.settings

import android.content.DialogInterface
import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager
import app.kontakt.extensions.PushSettingsUtil

class FriendsOfFriendsRequestCallback(
    private val dialog: DialogInterface,
    private val fragment: SettingsFragment,
    private val settings: AccountPushSettings, private val invokeCallback: Boolean, private val callback: APIManager.ActionCallback?
) : APIManager.ActionCallback() {

    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)
        fragment.showSection()
        fragment.progressDialog?.dismiss()
        // The error toast shows the exception text, or a generic string if it is null, and is
        // skipped once the fragment has no context.
        fragment.context?.let {
            Toast.makeText(it, e?.toString() ?: fragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSuccess() {
        dialog.dismiss()
        fragment.context?.let {
            PushSettingsUtil.saveSetMentionFriendsOfFriends(it, settings)
        }
        if (invokeCallback) {
            callback?.onSuccess()
        }
        fragment.showSection()
        fragment.progressDialog?.dismiss()
    }

}
