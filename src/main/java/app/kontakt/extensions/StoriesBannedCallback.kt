/*
 * Reports the result of a stories-ban request to the user with a toast and forwards it to an
 * optional ErrorSuccessCallback.
 */
package app.kontakt.extensions

import android.view.View
import android.widget.Toast
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager
import ui.callback.ErrorSuccessCallback

class StoriesBannedCallback(
    private val callback: ErrorSuccessCallback<Int>?,
    private val view: View
) : APIManager.ActionCallback() {

    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)
        val context = App.context
        // If App.context returns null, no toast is shown, but the callback is still notified
        // below.
        if (context != null) {
            // Uses the exception's own message and falls back to the generic localized error text
            // when e or its message is null.
            val msg = e?.message ?: context.getString(R.string.an_error_occurred)
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
        callback?.onError("$e")
    }

    override fun onSuccess() {
        val context = App.context
        if (context != null) {
            Toast.makeText(
                context,
                view.context.getString(R.string.stories_banned_source),
                Toast.LENGTH_SHORT
            ).show()
        }
        // Success is passed on to the callback as the value 1.
        callback?.onSuccess(1)
    }
}
