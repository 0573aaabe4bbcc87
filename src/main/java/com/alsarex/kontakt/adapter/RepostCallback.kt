/*
 * Handles the answer to a repost request. On success it notifies the action callback, copies the
 * returned like and repost counts onto both the photo and its post, marks both as reposted and
 * liked, redraws the post's row and shows a toast. On failure it forwards the error and shows its
 * message.
 */
package com.alsarex.kontakt.adapter

import android.view.View
import android.widget.Toast
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.vk.api.model.VKApiRepostResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class RepostCallback(
    private val callback: APIManager.ActionCallback,
    private val photo: Photo,
    private val post: Post,
    private val adapter: FeedPostAdapter<*>,
    private val view: View
) : VKApiCallback<VKApiRepostResponse> {
    override fun success(result: VKApiRepostResponse) {
        callback.onSuccess()
        photo.likes = result.likesCount
        photo.reposts = result.repostCount
        // Both flags are set to true on the photo, so a successful repost also counts as a like.
        photo.user_reposted = true
        photo.user_likes = true
        post.likes_count = result.likesCount
        post.reposts_count = result.repostCount
        post.user_reposted = true
        post.user_likes = true
        // If the post is no longer in the adapter, findPostIndex gives a negative index and no row
        // is redrawn.
        val position = adapter.findPostIndex(post)
        if (position >= 0) {
            adapter.notifyItemChanged(position)
        }
        // The toast is shown only when the view still has a non-null context.
        view.context?.let {
            Toast.makeText(it, R.string.wall_repost_successfully, Toast.LENGTH_SHORT).show()
        }
    }

    override fun fail(error: VKApiExecutionException) {
        callback.onError(error)
        view.context?.let {
            // If the exception has no message, the generic error string resource is shown instead.
            Toast.makeText(it, error.message ?: it.getString(R.string.an_error_occurred),
                Toast.LENGTH_SHORT).show()
        }
    }
}
