/*
 * Handles the reload after a retry. The first returned item replaces the retried comment at the
 * retry's position. An empty result or a failure calls refreshAfterUpdate(true).
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.adapter.PostAdapter
import com.alsarex.kontakt.vk.api.model.VKApiGetCommentsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class CommentRetryReloadCallback(
    private val retry: CommentRetryCallback,
    private val adapter: PostAdapter
) : VKApiCallback<VKApiGetCommentsResponse> {

    override fun success(result: VKApiGetCommentsResponse) {
        // With several items, only the first is used.
        if (result.items.size > 0) {
            val comment = result.items.first()
            retry.fragment.updateComment(retry.comment, comment, retry.position)
        } else {
            retry.fragment.refreshAfterUpdate(true)
        }
    }

    override fun fail(error: VKApiExecutionException) {
        retry.fragment.refreshAfterUpdate(true)
    }
}
