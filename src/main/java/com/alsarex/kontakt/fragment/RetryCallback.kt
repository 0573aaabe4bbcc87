package com.alsarex.kontakt.fragment

import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommentAdapter
import com.alsarex.kontakt.api.board.CommentsApi
import com.alsarex.kontakt.model.Comment
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import upload.UploadListener

class RetryCallback(val fragment: BoardFragment,
                    val comment: Comment?,
                    val position: Int,
                    private val callback: UploadListener?)
    : VKApiCallback<Any> {

    fun onRetrySuccess(commentId: Int) {
        comment?.sending = false
        comment?.failedSending = false

        (fragment.adapter2 as? CommentAdapter)?.run {
            // As in the send path, the new comment's id is both the id given to replaceMessageId2
            // and the id passed to the comment request.
            fragment.replaceMessageId2(comment, this, commentId)
            CommentsApi.requestComments(true,
                    fragment.groupId,
                    fragment.topicId,
                    0,
                    1,
                    commentId,
                    RetryCommentsCallback(this@RetryCallback, this))
        }
        callback?.onSuccess()
    }

    override fun success(success: Any) {
        // The result is the id the server gave the comment sent again.
        onRetrySuccess((success as Number).toInt())
    }

    override fun fail(error: VKApiExecutionException) {
        comment?.sending = false
        comment?.failedSending = true

        callback?.onError()

        // Unlike a failed send, no text is handed back to the input here.
        fragment.context?.let { context ->
            val errorText = error.toString() ?: context.getString(R.string.an_error_occurred)
            Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show()
        }
    }
}
