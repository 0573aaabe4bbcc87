/*
 * Receives the single comment fetched after a send. If the server returned one, the first item
 * replaces the local draft comment through updateSentComment. An empty list or a failed request
 * reloads the whole board instead.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.adapter.CommentListAdapter
import com.alsarex.kontakt.fragment.BoardFragment.CommentDraft
import com.alsarex.kontakt.vk.api.model.VKApiTopicCommentsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class TopicCommentsCallback(
        private val boardFragment: BoardFragment,
        private val draft: CommentDraft,
        private val adapter: CommentListAdapter,
        private val position: Int
) : VKApiCallback<VKApiTopicCommentsResponse> {
    override fun success(comments: VKApiTopicCommentsResponse) {
        if (comments.items.size > 0) {
            val comment = comments.items.first()
            // Here position holds the new comment id passed by SendCommentCallback, not an adapter
            // index.
            boardFragment.updateSentComment(draft.comment, comment, adapter, position)
        } else {
            boardFragment.refresh()
        }
    }

    override fun fail(error: VKApiExecutionException) {
        boardFragment.refresh()
    }
}
