/*
 * Shows a short toast with the outcome of an API action: a fixed done message on success, or a
 * message taken from the exception on failure. Both paths return without a toast once the fragment
 * has no context.
 */
package app.settings

import android.view.View
import android.widget.Toast
import api.APIManager
import com.alsarex.kontakt.R
import com.vk.api.sdk.exceptions.VKApiExecutionException

internal class ApiResultToastCallback(
    private val fragment: SettingsFragment,
    private val view: View,
) : APIManager.ActionCallback() {
    override fun onError(e: VKApiExecutionException?) {
        // Error code 15 shows detailMessage as is; any other error uses toString(), and a null
        // exception falls back to the generic string.
        val message = if (e != null && e.code == 15) {
            e.detailMessage
        } else {
            e?.toString() ?: view.context.resources.getString(R.string.an_error_occurred)
        }
        val context = fragment.context ?: return
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    override fun onSuccess() {
        val context = fragment.context ?: return
        Toast.makeText(context, R.string.done, Toast.LENGTH_SHORT).show()
    }
}
