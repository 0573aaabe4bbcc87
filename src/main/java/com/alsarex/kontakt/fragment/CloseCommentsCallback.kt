/*
 * Handles the boolean result of a request to close a post's comments. When the result is true, it
 * swaps the post's open and close flags, rebuilds the fragment's menu from its current post, photo
 * and video, and shows a confirmation toast. A false result changes nothing, and a failure shows
 * the error text as a toast.
 */
package com.alsarex.kontakt.fragment

import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Video
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class CloseCommentsCallback(
    private val post: Post,
    private val fragment: PostFragment
) : VKApiCallback<Boolean> {

    /**
     * Only a true result changes the flags, so the menu and toast follow just a confirmed close.
     */
    fun handleCommentsClosed(z: Boolean) {
        if (z) {
            post.can_open_comments = true
            post.can_close_comments = false

            val photo: Photo? = fragment.photo
            val video: Video? = fragment.video
            fragment.setMenuTargets(fragment.getPost(), photo, video)

            val context = fragment.context
            // The context is null while the fragment is detached, and in that case no toast is
            // shown.
            if (context != null) {
                val toast = Toast.makeText(context, R.string.post_comments_closed, Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

    override fun fail(error: VKApiExecutionException) {
        val context = fragment.context
        if (context != null) {
            val text = error.toString()
            val message = if (text != null) text else context.getString(R.string.an_error_occurred)
            val toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    override fun success(result: Boolean) {
        handleCommentsClosed(result)
    }
}
