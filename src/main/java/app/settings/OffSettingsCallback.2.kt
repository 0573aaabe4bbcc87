package app.settings

import android.content.DialogInterface
import android.widget.Toast
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.kontakt.extensions.PushSettingsUtil

/**
 * Finishes the request that turned like pushes off. It saves the change locally, refreshes the
 * list, then closes the progress and choice dialogs.
 */
class OffSettingsCallback(private val fragment: SettingsFragment, private val settings: AccountPushSettings, private val notifyCallback: Boolean, private val callback: APIManager.ActionCallback?, private val dialog: DialogInterface): APIManager.ActionCallback() {
    override fun onError(exception: VKApiExecutionException?) {
        super.onError(exception)
        fragment.showSection()
        fragment.progressDialog?.dismiss()
        // No toast is shown once the fragment is detached. A null exception gives a generic
        // message.
        fragment.context?.let {
            Toast.makeText(it,
                    exception?.let { it.toString() } ?: fragment.getString(R.string.an_error_occurred),
                    Toast.LENGTH_SHORT)
                    .show()
        }
    }

    override fun onSuccess() {
        if (fragment.context != null)
            PushSettingsUtil.saveTurnOffLike(fragment.context!!, settings)
        // Unlike DefaultSettingsCallback, this runs the caller's callback only when notifyCallback
        // is false.
        if (!notifyCallback)
            callback?.onSuccess()
        fragment.showSection()
        fragment.progressDialog?.dismiss()
        dialog.dismiss()
    }
}
