/*
 * Completes a request for a draft that already has a commentId. On success it clears the sending
 * flags, stores draft.commentId in the adapter, and fetches that single comment again so
 * TopicCommentsRefreshCallback can swap in the server version. On failure it marks the draft as
 * failed and shows a toast. Unlike SendCommentCallback, it does not restore the input text.
 */
package com.alsarex.kontakt.fragment

import android.widget.Toast
import com.alsarex.kontakt.adapter.CommentListAdapter
import com.alsarex.kontakt.fragment.BoardFragment.CommentDraft
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import upload.UploadListener
import app.vk.api.BoardApi

class SendStatusCallback(
        private val draft: CommentDraft,
        private val boardFragment: BoardFragment,
        private val uploadListener: UploadListener?
) : VKApiCallback<Boolean> {
    /**
     * The Boolean result is never checked, so a false value is treated as success.
     */
    override fun success(success: Boolean) {
        draft.comment?.sending = false
        draft.comment?.isFailedSending = false
        (boardFragment.getAdapter2() as? CommentListAdapter)?.let {
            // Uses getAdapter2 and setCommentIdInAdapter, not adapter and setSentCommentId as the
            // send path does.
            boardFragment.setCommentIdInAdapter(draft.comment, it, draft.commentId)
            // the fourth argument keeps its default value
            BoardApi.getTopicComments(
                    true,
                    boardFragment.getGroupId(),
                    boardFragment.getTopicId(),
                    count = 1,
                    startCommentId = draft.commentId,
                    callback = TopicCommentsRefreshCallback(boardFragment, draft, it)
            )
        }
        uploadListener?.onSuccess()
    }

    override fun fail(error: VKApiExecutionException) {
        draft.comment?.sending = false
        draft.comment?.isFailedSending = true
        uploadListener?.onError()
        boardFragment.context?.let {
            Toast.makeText(it, error.toString(), Toast.LENGTH_SHORT).show()
        }
    }
}
