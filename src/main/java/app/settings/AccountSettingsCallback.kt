/*
 * Finishes a request that turns account message pushes on or off. Success and failure both refresh
 * the settings section and close the fragment's loading dialog, and only a successful reply
 * records the new state through PushSettingsUtil.
 */
package app.settings

import android.widget.Toast
import com.alsarex.kontakt.R
import app.kontakt.extensions.PushSettingsUtil
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager

class AccountSettingsCallback(private val fragment: SettingsFragment, private val enable: Boolean, private val settings: AccountPushSettings) : APIManager.ActionCallback() {

    override fun onSuccess() {
        fragment.showSection()
        fragment.progressDialog?.dismiss()
        fragment.context?.let {
            // The enable flag picks whether the on or the off state is stored, and nothing is
            // saved when the fragment has no context.
            if (enable) {
                PushSettingsUtil.saveTurnOnMsg(it, settings)
            } else {
                PushSettingsUtil.saveTurnOffMsg(it, settings)
            }
        }
    }

    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)
        fragment.showSection()
        fragment.progressDialog?.dismiss()
        fragment.context?.let {
            Toast.makeText(it, e?.toString() ?: it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
        }
    }
}
