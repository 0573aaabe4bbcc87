/*
 * Turns the response of an active-watching-users request into a list of ids for userId, and falls
 * back to a per-user cache whenever the live data is unusable. All work after the network callback
 * is posted to the main looper, including JSON parsing and cache writes. A good response is parsed
 * as a JSON array, written to the cache under the watching_list_active key and delivered. A
 * network failure, an empty body or a parse error reads the cache instead, and the callback gets
 * fail with code -5 only when that read returns null.
 */
package api

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.data.CacheManager
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import java.io.IOException

/**
 * The in-projection lets a callback for any supertype of List<Int>, such as Collection<Int>, be
 * passed here.
 */
internal class WatchingListCallback(
    private val context: Context,
    private val userId: Int,
    private val callback: VKApiCallback<in List<Int>>?
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post {
            val cached = CacheManager.readCachedIds(
                context,
                "watching_list_active",
                userId.toString()
            )
            // A cached list counts as success even when it is empty; only a null read reports
            // failure.
            if (cached != null) {
                callback?.success(cached)
            } else {
                callback?.fail(
                    VKApiExecutionException(
                        -5,
                        "getActiveWatchingUsers",
                        false,
                        "Произошла ошибка",
                        Bundle.EMPTY
                    )
                )
            }
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        // An empty body is treated like a network failure, with the same cache fallback and the
        // same -5 error.
        if (json.isNullOrEmpty()) {
            Handler(Looper.getMainLooper()).post {
                val cached = CacheManager.readCachedIds(
                    context,
                    "watching_list_active",
                    userId.toString()
                )
                if (cached != null) {
                    callback?.success(cached)
                } else {
                    callback?.fail(
                        VKApiExecutionException(
                            -5,
                            "getActiveWatchingUsers",
                            false,
                            "Произошла ошибка",
                            Bundle.EMPTY
                        )
                    )
                }
            }
        } else {
            Handler(Looper.getMainLooper()).post {
                try {
                    // A body that is not a JSON array, such as an object carrying an error, throws
                    // here and falls through to the cache branch.
                    val arr = JSONArray(json)
                    val ids = mutableListOf<Int>()
                    for (i in 0 until arr.length()) {
                        // optInt turns a non-numeric element into 0 instead of throwing, so [5,
                        // "x", 7] becomes [5, 0, 7].
                        ids.add(arr.optInt(i))
                    }
                    // The cache is overwritten only after a complete parse, so a malformed
                    // response never replaces the last good list.
                    CacheManager.writeCachedIds(
                        ids,
                        context,
                        "watching_list_active",
                        userId.toString()
                    )
                    callback?.success(ids)
                } catch (e: Exception) {
                    // This also covers exceptions from writeCachedIds, so a failed cache write
                    // ends in the cached-list or error branch instead of delivering the parsed
                    // ids.
                    val cached = CacheManager.readCachedIds(
                        context,
                        "watching_list_active",
                        userId.toString()
                    )
                    if (cached != null) {
                        callback?.success(cached)
                    } else {
                        callback?.fail(
                            VKApiExecutionException(
                                -5,
                                "getActiveWatchingUsers",
                                false,
                                "Произошла ошибка",
                                Bundle.EMPTY
                            )
                        )
                    }
                }
            }
        }
    }
}
