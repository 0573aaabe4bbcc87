package api

import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import org.json.JSONObject

internal class SendCommentCallback(private val type: String?, private val callback: VKApiCallback<Int>?) : VKApiCallback<JSONObject> {
    override fun success(result: JSONObject) {
        APIManager.handleCommentIdResponse(result, callback)
    }

    override fun fail(error: VKApiExecutionException) {
        callback?.fail(error)
    }
}
