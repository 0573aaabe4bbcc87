/*
 * Handles the reply to an unpin-post action. On error it runs the base handling and shows the API
 * message or a generic toast. On success it clears the post's pinned flag, rebuilds the fragment's
 * menu targets from its current post, photo and video, and shows a confirmation.
 */
package com.alsarex.kontakt.fragment

import android.widget.Toast
import com.alsarex.kontakt.R
import api.APIManager as CommentRepository
import com.alsarex.kontakt.model.Post
import com.vk.api.sdk.exceptions.VKApiExecutionException

class UnpinPostCallback(val post: Post, val fragment: PostFragment) : CommentRepository.ActionCallback() {
    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)
        fragment.context?.let {
            Toast.makeText(it, e?.message ?: fragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSuccess() {
        post.is_pinned = false
        PostFragment.setMenuTargets(
            fragment,
            PostFragment.getPost(fragment),
            PostFragment.getPhoto(fragment),
            PostFragment.getVideo(fragment)
        )
        fragment.context?.let {
            Toast.makeText(it, R.string.post_unpined, Toast.LENGTH_SHORT).show()
        }
    }
}
