/*
 * Handles the result of sending a comment. A failure marks the comment as failed, puts the sent
 * text back into the input and shows a toast. A success clears both flags, reloads replies under
 * commentId, fetches a comment page for LatestCommentCallback, then notifies the upload listener.
 */
package com.alsarex.kontakt.fragment

import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommentsAdapter
import api.APIManager
import com.alsarex.kontakt.model.Comment
import com.vk.api.sdk.exceptions.VKApiExecutionException
import upload.UploadListener

class CommentSendListener(val fragment: TreeCommentsFragment, val comment: Comment?, val commentId: Int, val progress: UploadListener?, val text: String): APIManager.ActionCallback() {
    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)

        progress?.onError()

        comment?.isSending = false
        comment?.isFailedSending = true

        val input = fragment.inputFragment

        if (input != null) {
            input.setInputText(text)
        }

        val context = fragment.getContext()
        if (context != null) {
            // Uses the exception's own text when there is one, otherwise a generic localized
            // message.
            val message = if (e != null) e.toString() else fragment.getString(R.string.an_error_occurred)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSuccess() {
        val adapter = fragment.adapter as? CommentsAdapter

        comment?.isSending = false
        comment?.isFailedSending = false

        // Without a CommentsAdapter nothing is reloaded, but progress still reports success.
        if (adapter != null) {
            fragment.loadRepliesInto(comment, adapter, commentId)
            fragment.loadCommentPage(commentId, LatestCommentCallback(this, adapter))
        }

        progress?.onSuccess()
    }
}
