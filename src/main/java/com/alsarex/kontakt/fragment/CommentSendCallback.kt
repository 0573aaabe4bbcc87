/*
 * VK API callback for sending a new comment. On success the result is converted to an Int id, and
 * onCommentSent clears the sending flags, runs the comment task and reloads through
 * CommentReloadCallback. On failure it reports an error to the upload listener, marks the comment
 * as failed, puts the text back into the input and shows a toast.
 */
package com.alsarex.kontakt.fragment

import app.post.ui.PostFragment
import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PostAdapter
import com.alsarex.kontakt.model.Comment
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import upload.UploadListener

class CommentSendCallback(
    fragment: PostFragment,
    comment: Comment?,
    sendProgressCallback: UploadListener?,
    commentText: String?
) : VKApiCallback<Any> {

    /**
     * Public because CommentReloadCallback reads fragment and comment.
     */
    val fragment: PostFragment = fragment

    val comment: Comment? = comment

    private val progress: UploadListener? = sendProgressCallback

    private val text: String? = commentText

    /**
     * Обработка события отправки комментария
     */
    fun onCommentSent(commentId: Int) {
        val postAdapter: PostAdapter? = fragment.adapter as? PostAdapter
        this.comment?.isSending = false
        this.comment?.isFailedSending = false

        if (postAdapter != null) {
            // The returned id is passed as the position to runCommentTask, loadPostAt and
            // CommentReloadCallback.
            fragment.runCommentTask(this.comment, postAdapter, commentId)
            fragment.loadPostAt(
                commentId,
                CommentReloadCallback(this, postAdapter, commentId)
            )
        }

        // The listener is notified even when the adapter is not a PostAdapter.
        progress?.onSuccess()
    }

    override fun fail(error: VKApiExecutionException) {
        progress?.onError()
        comment?.isSending = false
        comment?.isFailedSending = true

        val context = fragment.context
        if (context != null) {
            fragment.inputFragment?.setInputText(text)
            // Uses a generic string when the exception carries no message.
            val messageText = if (error.message != null) error.message else context.getString(R.string.an_error_occurred)
            val toast = Toast.makeText(context, messageText, Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    override fun success(obj: Any) {
        // The result must be a Number, and toInt truncates it, so 42L becomes 42.
        val commentId: Int = (obj as Number).toInt()
        onCommentSent(commentId)
    }
}
