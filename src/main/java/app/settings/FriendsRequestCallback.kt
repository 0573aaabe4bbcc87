/*
 * Completion handler for the request that turns reply notifications on or off; turnOn picks which
 * local save runs on success. It holds no choice dialog and no follow-up callback. Both paths
 * redraw the fragment and dismiss the loading dialog, and an error toasts the exception text or a
 * generic message.
 */
package app.settings

import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager
import app.kontakt.extensions.PushSettingsUtil

class FriendsRequestCallback(
    private val turnOn: Boolean,
    private val fragment: SettingsFragment,
    private val settings: AccountPushSettings
) : APIManager.ActionCallback() {

    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)
        fragment.showSection()
        fragment.progressDialog?.dismiss()
        if (fragment.context != null) {
            fragment.context?.let {
                Toast.makeText(
                    it,
                    e?.toString() ?: fragment.getString(R.string.an_error_occurred),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onSuccess() {
        if (turnOn) {
            fragment.context?.let { PushSettingsUtil.saveTurnOnReply(it, settings) }
        } else {
            fragment.context?.let { PushSettingsUtil.saveTurnOffReply(it, settings) }
        }
        fragment.showSection()
        fragment.progressDialog?.dismiss()
    }

}
