/*
 * Handles the Int result of a VK API request: on success the returned id is opened as a chat from
 * the held activity; on failure the error is logged and shown in a toast.
 */
package app.kontakt.extensions

import android.app.Activity
import android.util.Log
import android.widget.Toast
import com.alsarex.kontakt.R
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class ActivityVkCallback(private val activity: Activity) : VKApiCallback<Int> {
    override fun success(o: Int) {
        showResult(o)
    }

    override fun fail(error: VKApiExecutionException) {
        Log.e("ActivityVkCallback", "VK API request failed", error)
        // The toast joins the localized error prefix with the exception's string form.
        Toast.makeText(activity, "${activity.getString(R.string.an_error_occurred)}: $error", Toast.LENGTH_SHORT).show()
    }

    fun showResult(resultId: Int) {
        activity.openChat(resultId)
    }
}
