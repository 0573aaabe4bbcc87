/*
 * Completes the request that SoundDialogListener sends for any choice other than mutual or off,
 * which turns friend pushes on. On success it closes the choice dialog, stores the on state,
 * forwards success to the optional outer callback when notifyCallback is true, refreshes the
 * section and closes the loading dialog. On error the choice dialog stays open and a toast shows
 * the exception text or a generic message.
 */
package app.settings

import android.content.DialogInterface
import android.widget.Toast
import app.kontakt.extensions.PushSettingsUtil
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager

class DefaultSettingsCallback(private val dialog: DialogInterface, private val fragment: SettingsFragment,
                              private val settings: AccountPushSettings, private val notifyCallback: Boolean,
                              private val callback: APIManager.ActionCallback?) : APIManager.ActionCallback() {

    override fun onSuccess() {
        dialog.dismiss()
        fragment.context?.let { PushSettingsUtil.saveTurnOnFriend(it, settings) }
        if (notifyCallback) callback?.onSuccess()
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
