package app.settings

import android.content.DialogInterface
import android.widget.Toast
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.kontakt.extensions.PushSettingsUtil

/**
 * Finishes the request that turned like pushes back on. The choice dialog is closed first, before
 * the local save and refresh.
 */
class DefaultSettingsCallback(private val dialog: DialogInterface, private val fragment: SettingsFragment, private val settings: AccountPushSettings,private val notifyCallback: Boolean, private val callback: APIManager.ActionCallback?): APIManager.ActionCallback() {
    override fun onError(exception: VKApiExecutionException?) {
        super.onError(exception)
        fragment.showSection()
        fragment.progressDialog?.dismiss()
        // A null exception gives a generic message. No toast is shown once the fragment is
        // detached.
        fragment.context?.let {
            Toast.makeText(it,
                    exception?.let { it.toString() } ?: fragment.getString(R.string.an_error_occurred),
                    Toast.LENGTH_SHORT)
                    .show()
        }
    }

    override fun onSuccess() {
        dialog.dismiss()
        if (fragment.context != null)
            PushSettingsUtil.saveTurnOnLike(fragment.context!!, settings)
        // The caller's callback runs only when notifyCallback is true.
        if (notifyCallback)
            callback?.onSuccess()
        fragment.showSection()
        fragment.progressDialog?.dismiss()
    }
}
