/*
 * Adapts the SDK callback interface to two lambdas. success forwards the comment-tree response to
 * onSuccessCallback, and fail forwards the exception to onFailCallback. Neither adds any handling
 * of its own.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.vk.api.model.comments.WallTreeCommentsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

/**
 * Передаёт success/fail ответа с деревом комментариев в переданные лямбды.
 */
@Suppress("DEPRECATION")
internal class WallTreeCommentsCallback(
    private val onSuccessCallback: (WallTreeCommentsResponse) -> Unit,
    private val onFailCallback: (VKApiExecutionException) -> Unit,
) : VKApiCallback<WallTreeCommentsResponse> {

    override fun success(result: WallTreeCommentsResponse) =
        onSuccessCallback.invoke(result)

    override fun fail(error: VKApiExecutionException) =
        onFailCallback.invoke(error)
}
