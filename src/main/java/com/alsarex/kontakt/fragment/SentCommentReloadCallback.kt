/*
 * Handles the comment page fetched after a send through CommentSendCallback. The first returned
 * comment is inserted as a reply at the given position, while an empty page or a failed request
 * reloads all comments with loadComments(true).
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.adapter.CommentsAdapter
import com.alsarex.kontakt.fragment.TreeCommentsFragment.CommentSendCallback
import com.alsarex.kontakt.vk.api.model.VKApiGetCommentsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class SentCommentReloadCallback(val outer: CommentSendCallback, val adapter: CommentsAdapter, val position: Int): VKApiCallback<VKApiGetCommentsResponse> {
    override fun success(response: VKApiGetCommentsResponse) {
        val tc = response.items.firstOrNull()
        if (tc != null)
            outer.fragment.insertReply(outer.comment, tc, adapter, position)
        else
            outer.fragment.loadComments(true)
    }

    override fun fail(error: VKApiExecutionException) {
        outer.fragment.loadComments(true)
    }
}
