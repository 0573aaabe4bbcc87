package com.alsarex.kontakt.fragment

import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommentsAdapter
import com.alsarex.kontakt.model.Comment
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import upload.UploadListener

/**
 * Here response is the new comment's id, used both to load replies and to fetch the comment
 * itself.
 */
class CommentSendCallback(val fragment: TreeCommentsFragment, val comment: Comment?, val progress: UploadListener?, val text: String): VKApiCallback<Int> {
    override fun success(response: Int) {
        val adapter = fragment.adapter as? CommentsAdapter

        comment?.setSending(false)
        comment?.setFailedSending(false)

        if (adapter != null) {
            fragment.loadRepliesInto(comment, adapter, response)
            fragment.loadCommentPage(response, SentCommentReloadCallback(this, adapter, response))
        }

        progress?.onSuccess()
    }

    /**
     * On failure the comment is marked failed and its text goes back to the input so it can be
     * sent again.
     */
    override fun fail(error: VKApiExecutionException) {
        progress?.onError()

        comment?.setSending(false)
        comment?.setFailedSending(true)

        val input = fragment.inputFragment

        if (input != null) {
            input.e(text)
        }

        val context = fragment.getContext()
        if (context != null) {
            // Falls back to a generic string when the exception carries no message.
            var message = error.message
            if (message == null)
                message = fragment.getContext()?.getString(R.string.an_error_occurred)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
