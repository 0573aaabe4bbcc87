/*
 * Completion handler for the request that turns mention notifications off. On success it saves the
 * off state locally, may pass success on, redraws the fragment and closes the loading dialog and
 * then the choice dialog. On error the choice dialog stays open and a toast shows the exception
 * text or a generic message.
 */
package app.settings

import android.content.DialogInterface
import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager
import app.kontakt.extensions.PushSettingsUtil

/**
 * The dialog is the last constructor argument here, while the other mention callbacks take it
 * first.
 */
class OffRequestCallback(
    private val fragment: SettingsFragment,
    private val settings: AccountPushSettings, private val invokeCallback: Boolean, private val callback: APIManager.ActionCallback?, private val dialog: DialogInterface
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
        fragment.context?.let { PushSettingsUtil.saveTurnOffMention(it, settings) }
        if (!invokeCallback) {
            callback?.onSuccess()
        }
        fragment.showSection()
        fragment.progressDialog?.dismiss()
        dialog.dismiss()
    }

}
