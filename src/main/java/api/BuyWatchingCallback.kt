/*
 * Turns the outcome of an OkHttp purchase request into a VK SDK callback on the main thread. A
 * network failure, or an empty or missing body, calls fail with a code -5 execution exception; any
 * non-empty body counts as success and delivers 0.
 */
package api

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

internal class BuyWatchingCallback(private val callback: VKApiCallback<Int>?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post {
            if (callback != null) callback.fail(VKApiExecutionException(-5, "buyUserWatching", false, "Произошла ошибка$e", Bundle.EMPTY))
            Log.e("APIManager", e.toString())
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // The body text is only checked for emptiness and never parsed, so any non-empty payload
        // leads to success(0).
        val responseString = response.body?.string()
        if (responseString.isNullOrEmpty()) {
            Handler(Looper.getMainLooper()).post {
                if (callback != null) callback.fail(VKApiExecutionException(-5, "buyUserWatching", false, "Произошла ошибка", Bundle.EMPTY)) }
        } else {
            Handler(Looper.getMainLooper()).post { if (callback != null) callback.success(0) }
        }
    }
}
