/*
 * Receives the result of deleting a comment. On success it asks the post fragment to drop that
 * comment by its id. On failure it shows the error text in a toast, if the fragment still has a
 * context.
 */
package com.alsarex.kontakt.fragment

import app.post.ui.PostFragment
import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PostAdapter
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class DeleteCommentCallback(private val listener: CommentMenuListener) : VKApiCallback<Boolean> {
    override fun success(result: Boolean) {
        refreshAfterDelete(result)
    }

    override fun fail(error: VKApiExecutionException) {
        listener.fragment.context?.let { context ->
            Toast.makeText(context,
                    error.toString() ?: context.getString(R.string.an_error_occurred),
                    Toast.LENGTH_SHORT).show()
        }
    }

    private fun refreshAfterDelete(result: Boolean) {
        (listener.fragment.adapter as? PostAdapter)?.let {
            listener.fragment.deleteCommentById(listener.comment.id)
        }
    }
}
