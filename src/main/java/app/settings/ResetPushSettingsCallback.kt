/*
 * After a successful push-settings reset, it loads the locally saved settings, clears disabled,
 * sets disabled_until to 0, saves them back and redraws the fragment. On error it only toasts the
 * exception text or a generic message: it neither redraws the fragment nor touches the loading
 * dialog.
 */
package app.settings

import android.widget.Toast
import com.alsarex.kontakt.R
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager
import app.kontakt.extensions.PushSettingsUtil

class ResetPushSettingsCallback(private val fragment: SettingsFragment) : APIManager.ActionCallback() {

    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)
        fragment.context?.let {
            Toast.makeText(it, e?.toString() ?: fragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSuccess() {
        fragment.context?.let {
            val settings = PushSettingsUtil.loadSettings(it)
            settings.disabled = false
            settings.disabled_until = 0
            PushSettingsUtil.saveSettings(it, settings)
        }
        fragment.showSection()
    }

}
