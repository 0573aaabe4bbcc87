/*
 * On success, closes the dialog, turns the chosen duration into a stored disabled_until value,
 * saves it in the push settings and refreshes the section. On failure it only shows a toast and
 * leaves the dialog open.
 */
package app.settings

import android.content.DialogInterface
import android.widget.Toast
import api.APIManager
import com.alsarex.kontakt.R
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.kontakt.extensions.PushSettingsUtil

internal class MuteUntilApiCallback(
    private val dialog: DialogInterface,
    private val which: Int,
    private val fragment: SettingsFragment,
) : APIManager.ActionCallback() {
    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)
        if (fragment.context != null) {
            Toast.makeText(fragment.context, e?.toString() ?: fragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSuccess() {
        dialog.dismiss()
        // The values -1 and 0 are kept as is; any other value counts as seconds added to the
        // current Unix time. For example, which = 3600 at time 1000000 gives 1003600.
        val until = when (which) {
            -1 -> -1L
            0 -> 0L
            else -> System.currentTimeMillis() / 1000 + which
        }
        fragment.context?.let {
            PushSettingsUtil.loadSettings(it).apply {
                // Only 0 marks notifications as disabled; -1 and future timestamps leave disabled
                // false.
                disabled = until == 0L
                disabled_until = until
            }.let { settings ->
                PushSettingsUtil.saveSettings(it, settings)
            }
        }
        fragment.showSection()
    }
}
