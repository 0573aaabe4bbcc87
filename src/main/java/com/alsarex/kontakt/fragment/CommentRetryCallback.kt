/*
 * Action callback for a retried comment send. An error calls super.onError, reports to the upload
 * listener, marks the comment as failed, hands the text back to the input fragment and shows a
 * toast. A success clears both flags and, when the adapter is a PostAdapter, runs the comment task
 * and reloads at the position with CommentRetryReloadCallback.
 */
package com.alsarex.kontakt.fragment

import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PostAdapter
import api.APIManager as CommentRepository
import com.alsarex.kontakt.model.Comment
import com.vk.api.sdk.exceptions.VKApiExecutionException
import upload.UploadListener

class CommentRetryCallback(
    fragment: PostFragment,
    comment: Comment?,
    position: Int,
    sendProgressCallback: UploadListener?,
    commentText: String?
) : CommentRepository.ActionCallback() {

    /**
     * These three fields are public because CommentRetryReloadCallback reads them.
     */
    val fragment: PostFragment = fragment

    val comment: Comment? = comment

    val position: Int = position

    private val progress: UploadListener? = sendProgressCallback

    private val text: String? = commentText

    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)
        progress?.onError()
        comment?.isSending = false
        comment?.isFailedSending = true

        val context = fragment.context
        if (context != null) {
            fragment.getInputFragment()?.e(text)
            // Falls back to a generic message when no exception is given.
            val messageText = e?.toString() ?: fragment.getString(R.string.an_error_occurred)
            val toast = Toast.makeText(context, messageText, Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    override fun onSuccess() {
        val postAdapter: PostAdapter? = fragment.adapter as? PostAdapter
        comment?.isSending = false
        comment?.isFailedSending = false

        // If the adapter is not a PostAdapter, the task and the reload are skipped, but the
        // listener still gets onSuccess.
        if (postAdapter != null) {
            fragment.runCommentTask(comment, postAdapter, position)
            fragment.loadPostAt(position, CommentRetryReloadCallback(this, postAdapter))
        }

        progress?.onSuccess()
    }
}
