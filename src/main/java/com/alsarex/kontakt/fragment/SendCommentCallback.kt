/*
 * Completes the sending of a new board comment. On success it clears the draft's sending flags,
 * stores the server-assigned id in the adapter, and fetches that one comment back so
 * TopicCommentsCallback can replace the local draft with the server copy. On failure it marks the
 * draft as failed, puts the draft text back into the input field, and shows a toast.
 */
package com.alsarex.kontakt.fragment

import android.widget.Toast
import com.alsarex.kontakt.adapter.CommentListAdapter
import com.alsarex.kontakt.fragment.BoardFragment.CommentDraft
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import upload.UploadListener
import app.vk.api.BoardApi

class SendCommentCallback(
        private val draft: CommentDraft,
        private val boardFragment: BoardFragment,
        private val uploadListener: UploadListener?
) : VKApiCallback<Int> {
    override fun success(commentId: Int) {
        draft.comment?.isSending = false
        draft.comment?.isFailedSending = false
        (boardFragment.adapter as? CommentListAdapter)?.let {
            // The new comment id is also passed as TopicCommentsCallback's position argument and
            // as the start id of a one-item fetch.
            boardFragment.setSentCommentId(draft.comment, it, commentId)
            // the fourth argument keeps its default value
            BoardApi.getTopicComments(
                    true,
                    boardFragment.groupId,
                    boardFragment.topicId,
                    count = 1,
                    startCommentId = commentId,
                    callback = TopicCommentsCallback(boardFragment, draft, it, commentId)
            )
        }
        // Runs even when the adapter cast failed and no fetch was started.
        uploadListener?.onSuccess()
    }

    override fun fail(error: VKApiExecutionException) {
        draft.comment?.isSending = false
        draft.comment?.isFailedSending = true
        uploadListener?.onError()
        // When the fragment is detached, the text restore and the toast are skipped, but the
        // failed flag and the listener are still updated.
        boardFragment.context?.let {
            boardFragment.inputFragment?.setInputText(draft.text)
            Toast.makeText(it, error.toString(), Toast.LENGTH_SHORT).show()
        }
    }
}
