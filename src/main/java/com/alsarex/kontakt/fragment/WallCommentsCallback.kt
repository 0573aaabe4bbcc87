/*
 * Adapts a VK API callback to two lambdas. A successful WallTreeCommentsResponse is passed
 * unchanged to onResult, and a VKApiExecutionException is passed to onError.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.vk.api.model.comments.WallTreeCommentsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class WallCommentsCallback(private val onResult: (comments: WallTreeCommentsResponse) -> Unit, private val onError: (exception: VKApiExecutionException?) -> Unit): VKApiCallback<WallTreeCommentsResponse> {

    override fun success(result: WallTreeCommentsResponse) {
        onResult(result)
    }

    /**
     * The error passed here is never null, although onError's parameter type also allows null.
     */
    override fun fail(error: VKApiExecutionException) {
        onError(error)
    }
}
