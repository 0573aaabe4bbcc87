package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.adapter.CommentListAdapter
import com.alsarex.kontakt.vk.api.model.VKApiTopicCommentsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class TopicCommentsCallback (
    private val fragment: BoardFragment,
    private val adapter: CommentListAdapter,
    private val position: Int
) : VKApiCallback<VKApiTopicCommentsResponse> {
    override fun success(comments: VKApiTopicCommentsResponse) {
        // Only the first returned comment is used to update the item at position; an empty result
        // or a failed request falls back to a full refresh.
        if (comments.items.size > 0) {
            val comment = comments.items.first()
            fragment.refreshCommentWithNew(null, comment, adapter, position)
        } else {
            fragment.refresh()
        }
    }

    override fun fail(error: VKApiExecutionException) {
        fragment.refresh()
    }

}
