/*
 * Completion handler for the request that turns mention notifications on, used for any choice
 * other than friends-of-friends or off. Success closes the choice dialog, saves the on state
 * locally and forwards success only when invokeCallback is true. It then redraws the fragment and
 * hides the loading dialog. An error keeps the choice dialog open and toasts the exception text or
 * a generic message.
 */
package app.settings

import android.content.DialogInterface
import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager
import app.kontakt.extensions.PushSettingsUtil

class OtherRequestCallback(
    private val dialog: DialogInterface,
    private val fragment: SettingsFragment,
    private val settings: AccountPushSettings, private val invokeCallback: Boolean, private val callback: APIManager.ActionCallback?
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
            PushSettingsUtil.saveTurnOnMention(it, settings)
        }
        if (invokeCallback) {
            callback?.onSuccess()
        }
        fragment.showSection()
        fragment.progressDialog?.dismiss()
    }

}
