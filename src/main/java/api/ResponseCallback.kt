/*
 * Same mapping as NetCallback, written as one expression: an OkHttp failure or an empty or absent
 * body posts onError(null) to the main looper, and a non-empty body posts onSuccess.
 * WatchingCallback uses it for its follow-up delete request.
 */
package api

import api.APIManager.ActionCallback
import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

internal class ResponseCallback(private val callback: ActionCallback?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post { callback?.onError(null) }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.body?.string().isNullOrEmpty()) Handler(Looper.getMainLooper()).post { callback?.onError(null) } else Handler(Looper.getMainLooper()).post { callback?.onSuccess() }
    }
}
