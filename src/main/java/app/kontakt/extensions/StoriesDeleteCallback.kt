/*
 * Shows toasts for the outcome of a story deletion and, on success, notifies the optional
 * ErrorSuccessCallback with 0.
 */
package app.kontakt.extensions

import android.app.Activity
import android.widget.Toast
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager
import ui.callback.ErrorSuccessCallback

class StoriesDeleteCallback(
    private val callback: ErrorSuccessCallback<Int>?,
    private val activity: Activity
) : APIManager.ActionCallback() {

    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)
        val context = App.context
        // Shows the exception's string form when there is one; a null exception falls back to the
        // stories_banned string resource.
        val msg = e?.toString()
            ?: activity.getString(R.string.stories_banned)
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onSuccess() {
        Toast.makeText(App.context, R.string.stories_deleted, Toast.LENGTH_SHORT).show()
        callback?.onSuccess(0)
    }
}
