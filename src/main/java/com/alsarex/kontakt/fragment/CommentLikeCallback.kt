/*
 * Handles the result of a like toggle on one comment. On success it copies the returned like count
 * into the comment, inverts user_likes, re-enables liking, and puts the comment back into the
 * board's CommentListAdapter so its row redraws. On failure it shows the error as a toast while
 * the fragment still has a context.
 */
package com.alsarex.kontakt.fragment

import android.widget.Toast
import com.alsarex.kontakt.adapter.CommentListAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.vk.api.model.VKApiLikesResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class CommentLikeCallback(
        private val comment: Comment,
        private val boardFragment: BoardFragment
) : VKApiCallback<VKApiLikesResponse> {
    override fun success(likesResponse: VKApiLikesResponse) {
        comment.likes = likesResponse.likes
        // The liked flag is inverted locally instead of being read from the response.
        comment.user_likes = !comment.user_likes
        comment.can_like = true

        (boardFragment.adapter as? CommentListAdapter)?.run {
            // The loop never breaks, so if several items share the id, the last one wins; -1 means
            // the comment is no longer in the list, and nothing is updated.
            val existingCommentIndex = let {
                var index = -1
                for ((position, item) in it.items.withIndex()) {
                    if ((item as? Comment)?.id == this@CommentLikeCallback.comment.id) {
                        index = position
                    }
                }
                index
            }
            if (existingCommentIndex >= 0) {
                items[existingCommentIndex] = this@CommentLikeCallback.comment
                notifyItemChanged(existingCommentIndex)
            }
        }
    }

    override fun fail(error: VKApiExecutionException) {
        // When the fragment is detached, the context is null and the error is dropped silently.
        boardFragment.context?.let {
            Toast.makeText(it, error.toString(), Toast.LENGTH_SHORT).show()
        }
    }
}
