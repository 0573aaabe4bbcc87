/*
 * Maps an OkHttp call to ActionCallback results on the main thread. A transport failure, or a
 * missing or empty body, gives onError(null); any other body gives onSuccess.
 */
package api

import api.APIManager.ActionCallback
import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

internal class NetCallback(private val callback: ActionCallback?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post { callback?.onError(null) }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // string() consumes the body, and its text is thrown away after this emptiness check.
        if (response.body?.string().isNullOrEmpty()) {
            Handler(Looper.getMainLooper()).post { callback?.onError(null) }
        } else {
            Handler(Looper.getMainLooper()).post { callback?.onSuccess() }
        }
    }
}
