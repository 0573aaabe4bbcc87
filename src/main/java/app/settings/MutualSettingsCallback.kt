/*
 * Completes the request that sets friend pushes to mutual mode. Success closes the choice dialog,
 * records the mutual setting locally, passes success on to the outer callback only when
 * notifyCallback is true, then refreshes the section and hides the loading dialog. Failure keeps
 * the choice dialog open, refreshes the section and toasts the exception or a generic message.
 */
package app.settings

import android.content.DialogInterface
import android.widget.Toast
import app.kontakt.extensions.PushSettingsUtil
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager

class MutualSettingsCallback constructor(private val dialog: DialogInterface, private val fragment: SettingsFragment,
                                         private val settings: AccountPushSettings, private val notifyCallback: Boolean,
                                         private val callback: APIManager.ActionCallback?) : APIManager.ActionCallback() {

    override fun onSuccess() {
        dialog.dismiss()
        fragment.context?.let { PushSettingsUtil.saveSetFriendMutual(it, settings) }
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
