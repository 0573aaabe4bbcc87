/*
 * Walks the reply tree under a comment depth first. It prepares each descendant's padding for a
 * given width and photo height and collects the ids that replies point to. Positive reply targets
 * go into the user id list, and negative ones are negated into the group id list. Both lists
 * belong to the caller and are only appended to, so an id repeated across replies is added each
 * time.
 */
package com.alsarex.kontakt.fragment

import app.post.ui.PostFragment
import android.content.Context
import com.alsarex.kontakt.model.Comment
import app.kontakt.extensions.applyCommentPadding
import com.vk.sdk.api.model.VKList

internal class CommentTreeWalker(
    private val context: Context,
    private val photoHeight: Int,
    handler: CommentsLoadHandler,
    private val userReplyIds: ArrayList<Int>,
    private val groupReplyIds: ArrayList<Int>,
    response: VKList<*>
) : (Int, Comment, Int) -> Unit {
    fun walkThread(depth: Int, comment: Comment, width: Int) {
        for (c in comment.thread_items) {
            c.applyCommentPadding(context, width, photoHeight)
            when {
                c.reply_to_user > 0 -> {
                    userReplyIds.add(c.reply_to_user)
                }
                // A reply to -25 stores 25 in the group list, and a target of 0 adds nothing to
                // either list.
                c.reply_to_user < 0 -> {
                    groupReplyIds.add(-c.reply_to_user)
                }
            }
            // Every descendant is prepared with the same width as the top-level comment.
            walkThread(depth + 1, c, width)
        }
    }

    override fun invoke(p1: Int, p2: Comment, p3: Int) {
        // Lets the walker be passed wherever a function of depth, comment and width is expected.
        walkThread(p1, p2, p3)
    }
}
