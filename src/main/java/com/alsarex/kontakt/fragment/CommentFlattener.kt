package com.alsarex.kontakt.fragment

import android.os.Parcelable
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.SubComment
import com.alsarex.kontakt.model.TreeCommentsInput
import com.alsarex.kontakt.model.TreeCommentsLoadMore

// Builds the thread list backwards; the caller reverses it afterwards.
internal class CommentFlattener(val list: ArrayList<Parcelable>) {

    /**
     * Appends in reverse display order (reply input, load-more, replies, then the root), so after
     * the caller's reverse the root comes first and the input row comes last.
     */
    fun flatten(level: Int, index: Int, comment: Comment) {

        val replyFlattener = object : Any() {
            fun flattenReplies(depth: Int, reply: Comment) {
                // Replies are walked last to first, each one's own replies before it, because the
                // whole list is reversed afterwards.
                for (i in reply.thread_items.indices.reversed()) {
                    val thread = reply.thread_items[i] as Comment
                    val subComment = SubComment(depth, thread)
                    flattenReplies(depth + 1, reply.thread_items[i] as Comment)
                    list.add(subComment)
                }
            }
        }

        // The input row appears only when the thread already has replies and posting is allowed.
        val lastOut = comment.thread_count > 0 && comment.thread_can_post
        if (lastOut) {
            list.add(TreeCommentsInput(level + 1, comment))
        }
        // For example, thread_count 5 with 3 delivered items adds a load-more row.
        val lastMore = comment.thread_count > comment.thread_items.size
        if (lastMore) {
            list.add(TreeCommentsLoadMore(level + 1, comment))
        }
        replyFlattener.flattenReplies(level + 1, comment)
        list.add(comment)
    }
}
