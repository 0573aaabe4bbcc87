/*
 * Handles the reply to the one-comment request that RetryCallback makes after a resent comment
 * succeeds. If the reply holds a comment, the first one is passed to showReplyPlaceholder along
 * with the original comment and its position. An empty reply or a failure reloads the fragment
 * instead.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.adapter.CommentAdapter
import com.alsarex.kontakt.vk.api.model.VKApiTopicCommentsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class RetryCommentsCallback(private val outer: RetryCallback,
                            private val adapter: CommentAdapter)
    : VKApiCallback<VKApiTopicCommentsResponse> {

    override fun success(comments: VKApiTopicCommentsResponse) {
        if (comments.items.size > 0) {
            val comment = comments.items.first()
            outer.fragment.showReplyPlaceholder(outer.comment, comment, adapter, outer.position)
        } else {
            outer.fragment.reload()
        }
    }

    override fun fail(error: VKApiExecutionException) {
        outer.fragment.reload()
    }
}
