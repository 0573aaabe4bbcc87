/*
 * Handles the comment page requested after a successful send. The first returned comment is
 * inserted as a reply under the sent comment's commentId, and an empty page or a failed request
 * falls back to reloading all comments.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.adapter.CommentsAdapter
import com.alsarex.kontakt.vk.api.model.VKApiGetCommentsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class LatestCommentCallback(val outer: CommentSendListener, val adapter: CommentsAdapter): VKApiCallback<VKApiGetCommentsResponse> {
    override fun success(response: VKApiGetCommentsResponse) {
        if (response.items.size > 0) {
            val tc = response.items.first()
            outer.fragment.insertReply(outer.comment, tc, adapter, outer.commentId)
        } else {
            outer.fragment.loadComments(true)
        }
    }

    override fun fail(error: VKApiExecutionException) {
        outer.fragment.loadComments(true)
    }
}
