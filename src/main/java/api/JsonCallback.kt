/*
 * Adapts a VK SDK JSON callback to APIManager's ActionCallback. Successful results go to
 * APIManager.handleSuccessOrError along with the callback, and SDK failures pass the exception
 * unchanged to onError.
 */
package api

import api.APIManager.ActionCallback
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import org.json.JSONObject

internal class JsonCallback(private val callback: ActionCallback?) : VKApiCallback<JSONObject> {
    override fun success(result: JSONObject) {
        APIManager.handleSuccessOrError(result, callback)
    }

    override fun fail(error: VKApiExecutionException) {
        callback?.onError(error)
    }
}
