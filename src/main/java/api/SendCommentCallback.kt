package api

import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import org.json.JSONObject

internal class SendCommentCallback(private val type: String?, private val callback: VKApiCallback<Int>?) : VKApiCallback<JSONObject> {
    override fun success(result: JSONObject) {
        // wall.createComment answers {comment_id, parents_stack}; a video's, photo's or product's createComment the id alone
        if (type == "post") APIManager.handleCommentIdResponse(result, callback) else APIManager.handleIntResponse(result, callback)
    }

    override fun fail(error: VKApiExecutionException) {
        callback?.fail(error)
    }
}
