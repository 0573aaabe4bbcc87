/*
 * Handles the reload after a comment is sent. The first returned item replaces the sent comment at
 * the stored position through the send callback's fragment. An empty result or a failure calls
 * refreshAfterUpdate(true) instead.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.adapter.PostAdapter
import com.alsarex.kontakt.vk.api.model.VKApiGetCommentsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class CommentReloadCallback(
    private val sendCallback: CommentSendCallback,
    private val adapter: PostAdapter,
    private val position: Int
) : VKApiCallback<VKApiGetCommentsResponse> {

    override fun success(comments: VKApiGetCommentsResponse) {
        if (comments.items.size > 0) {
            // Only the first item is used, and any others are ignored.
            val comment = comments.items.first()
            sendCallback.fragment.updateComment(sendCallback.comment, comment, position)
        } else {
            sendCallback.fragment.refreshAfterUpdate(true)
        }
    }

    override fun fail(error: VKApiExecutionException) {
        sendCallback.fragment.refreshAfterUpdate(true)
    }
}
