/*
 * Handles the OkHttp call that fetches the current user. A network failure or an empty body
 * reports onError(null) on the main thread. A non-empty body goes to APIManager.ParseAndStoreTask
 * on a new thread, which then owns the callback.
 */
package api

import api.APIManager.ActionCallback
import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.concurrent.thread

internal class CurrentUserCallback(private val callback: ActionCallback?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post { callback?.onError(null) }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so it is kept as a string for the task.
        val responseBody = response.body?.string()
        if (!responseBody.isNullOrEmpty()) {
            thread(block = APIManager.ParseAndStoreTask(responseBody, callback))
        } else {
            Handler(Looper.getMainLooper()).post { callback?.onError(null) }
        }
    }
}
