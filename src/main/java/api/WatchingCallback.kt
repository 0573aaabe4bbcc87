/*
 * Handles the first response of a watching update. The body is closed unread; unless skipRequest
 * is set, a DELETE goes to url with the server token and vkId, and its ResponseCallback decides
 * the final outcome. With skipRequest, the first response alone yields onSuccess, while a
 * transport failure of the first call gives onError(null).
 */
package api

import api.APIManager.ActionCallback
import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

internal class WatchingCallback(private val skipRequest: Boolean, private val url: String, private val vkId: String, private val callback: ActionCallback?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post { callback?.onError(null) }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // Closing releases the connection, since the body is never read; the HTTP status is not
        // checked either.
        response.close()
        if (!skipRequest) {
            // Follow-up request to the watching events URL; its result decides success
            Handler(Looper.getMainLooper()).post {
                try {
                    APIManager.httpDelete(url, mapOf("auth_token" to APIManager.serverToken, "vk_id" to vkId), ResponseCallback(callback))
                } catch (e: Exception) {
                    // Catches exceptions thrown synchronously by httpDelete, for example while
                    // building the request, and reports them as onError(null).
                    Handler(Looper.getMainLooper()).post { callback?.onError(null) }
                }
            }
        } else {
            Handler(Looper.getMainLooper()).post { if (callback != null) callback.onSuccess() }
        }
    }
}
