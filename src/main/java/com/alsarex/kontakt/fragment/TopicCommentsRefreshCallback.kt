/*
 * Handles the single-comment fetch that follows SendStatusCallback. The first returned comment
 * replaces the draft's comment through refreshCommentWithNew, keyed by draft.commentId. An empty
 * result or a failed request falls back to reloading the whole board.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.adapter.CommentListAdapter
import com.alsarex.kontakt.fragment.BoardFragment.CommentDraft
import com.alsarex.kontakt.vk.api.model.VKApiTopicCommentsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class TopicCommentsRefreshCallback(
        private val boardFragment: BoardFragment,
        private val draft: CommentDraft,
        private val adapter: CommentListAdapter
) : VKApiCallback<VKApiTopicCommentsResponse> {
    override fun success(comments: VKApiTopicCommentsResponse) {
        if (comments.items.size > 0) {
            val comment = comments.items.first()
            boardFragment.refreshCommentWithNew(draft.comment, comment, adapter, draft.commentId)
        } else {
            boardFragment.refresh()
        }
    }

    /**
     * The error is not shown to the user; the full refresh is the only recovery.
     */
    override fun fail(error: VKApiExecutionException) {
        boardFragment.refresh()
    }
}
