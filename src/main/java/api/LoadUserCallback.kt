/*
 * Passes success and error straight to the wrapped ActionCallback, and does nothing when that
 * callback is null.
 */
package api

import api.APIManager.ActionCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

internal class LoadUserCallback(private val callback: ActionCallback?) : ActionCallback() {
    override fun onSuccess() {
        callback?.onSuccess()
    }

    override fun onError(vk: VKApiExecutionException?) {
        callback?.onError(vk)
    }
}
