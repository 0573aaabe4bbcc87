package app.vk.api

import android.content.Context
import android.os.Bundle
import com.alsarex.kontakt.vk.api.model.VKApiAnswersResponse
import com.alsarex.kontakt.vk.api.requests.notifications.VKNotificationsGetRequest
import com.alsarex.kontakt.vk.api.requests.notifications.VKNotificationsMarkAsViewedRequests
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import org.json.JSONObject
import java.lang.ref.WeakReference

object NotificationsApi {

    /**
     * The login check runs first, so a logged-out user gets code -1 even when the context is also
     * null. A null context gets code -2.
     */
    fun getNotifications(context: Context?, count: Int = 100, startFrom: String? = null, callback: VKApiCallback<VKApiAnswersResponse>? = null) {
        if (VK.isLoggedIn()) {
            if (context == null) {
                callback?.fail(
                    VKApiExecutionException(
                        -2,
                        "newsfeed.load",
                        false,
                        "Context не существует",
                        Bundle.EMPTY
                    )
                )
                return
            }
            // The request gets only a weak reference, so it does not by itself keep the Context
            // alive while pending.
            VK.execute(VKNotificationsGetRequest(WeakReference(context), count, startFrom), callback)
        } else
            callback?.fail(
                VKApiExecutionException(
                    -1,
                    "newsfeed.load",
                    false,
                    "Ошибка авторизации. Вы не авторизованы.",
                    Bundle.EMPTY
                )
            )
    }

    fun markAsViewed(callback: VKApiCallback<Int>?) {
        if (VK.isLoggedIn())
            VK.execute(VKNotificationsMarkAsViewedRequests(), MarkAsViewedCallback(callback))
        else
            callback?.fail(
                VKApiExecutionException(
                    -1,
                    "newsfeed.load",
                    false,
                    "Ошибка авторизации. Вы не авторизованы.",
                    Bundle.EMPTY
                )
            )
    }

    /**
     * Only failures are forwarded. A successful result is dropped and the wrapped callback gets no
     * call.
     */
    private class MarkAsViewedCallback(private val callback: VKApiCallback<Int>?) :
        VKApiCallback<JSONObject> {
        override fun success(result: JSONObject) {}

        override fun fail(error: Exception) {
            callback?.fail(error)
        }
    }
}
