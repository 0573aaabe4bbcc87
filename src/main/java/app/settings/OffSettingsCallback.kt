/*
 * Completes the request that turns friend pushes off. Success stores the off state, may forward
 * success to the outer callback depending on notifyCallback, refreshes the section, closes the
 * loading dialog and closes the choice dialog last. Failure leaves the choice dialog open,
 * refreshes the section and toasts the exception text or a generic error.
 */
package app.settings

import android.content.DialogInterface
import android.widget.Toast
import app.kontakt.extensions.PushSettingsUtil
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager

class OffSettingsCallback(private val fragment: SettingsFragment, private val settings: AccountPushSettings,
                          private val notifyCallback: Boolean, private val callback: APIManager.ActionCallback?,
                          private val dialog: DialogInterface) : APIManager.ActionCallback() {

    override fun onSuccess() {
        fragment.context?.let { PushSettingsUtil.saveTurnOffFriend(it, settings) }
        if (!notifyCallback) callback?.onSuccess()
        fragment.showSection()
        fragment.progressDialog?.dismiss()
        dialog.dismiss()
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
