/*
 * Turns the callback APIs of the VK SDK and OkHttp into suspend functions. Each function starts
 * the request, suspends, and resumes with the result or throws the error.
 */
package app.kontakt.extensions

import android.util.Log
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.api.sdk.internal.ApiCommand
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * The coroutine is cancellable, so a result that arrives after cancellation is dropped and logged.
 */
suspend fun <T : Any> ApiCommand<T>.awaitCommand(): T = suspendCancellableCoroutine<T> { cont ->
    try {
        VK.execute(this, object: VKApiCallback<T> {
            override fun fail(error: VKApiExecutionException) {
                cont.resumeWithException(error)
            }

            override fun success(result: T) {
                cont.resume(result) { t->
                    Log.d("APICommand.await", "command has been canceled, error: ${t.message}")
                    t.printStackTrace()
                }
            }
        })
    } catch (e: Exception) {
        cont.resumeWithException(e)
    }
}

/**
 * This uses suspendCoroutine, so cancelling the caller neither cancels nor waits less for the HTTP
 * call.
 */
suspend fun Call.awaitCall(): Response = suspendCoroutine<Response> { cont ->
    enqueue(object : Callback{
        override fun onFailure(call: Call, e: IOException) { cont.resumeWithException(e) }

        override fun onResponse(call: Call, response: Response) {
            when {
                // isSuccessful means a 2xx status. The caller then owns the response and must
                // close it.
                response.isSuccessful -> cont.resume(response)
                else -> { response.close(); cont.resumeWithException(Exception("Http call wasn't successful")) }
            }
        }
    })
}
