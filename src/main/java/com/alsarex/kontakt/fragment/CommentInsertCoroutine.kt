/*
 * Prepares a newly sent comment's collage on the IO dispatcher and then inserts the comment into
 * the post adapter. A top-level comment is appended. A reply goes right after the comment or reply
 * it answers and any SubComments that follow it, and it is appended when no match is found.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import com.alsarex.kontakt.adapter.PostAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.SubComment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CommentInsertCoroutine(
    val commentThread: PostFragment.CommentActionThread,
    private val comment: Comment,
    private val activity: Activity
) {
    suspend fun run(scope: CoroutineScope) {
        // Prepare the comment's collage in the background before inserting it
        val task = scope.async(Dispatchers.IO) {
            CommentSendTask(this@CommentInsertCoroutine, comment, activity).run()
        }
        task.await()

        // When this yields null, nothing is inserted.
        val p: PostAdapter? = commentThread.adapterRef.get()
        val replyToComment = comment.reply_to_comment

        if (p != null) {
            // A reply_to_comment of 0 marks a top-level comment.
            if (replyToComment != 0) {
                // i stays -1 when no item matches the target id.
                var i = -1
                var idx = 0
                while (idx < p.items.size) {
                    val parcelable = p.items[idx]
                    if (parcelable is Comment && parcelable.id == replyToComment) {
                        i = idx + 1
                        // This skips the target's run of replies. Example: with [Comment 5, Sub,
                        // Sub, Comment 7] and a reply to 5, i starts at 1 and stops at 3, so the
                        // reply lands before Comment 7.
                        while (i < p.items.size && p.items[i] is SubComment) {
                            i++
                        }
                        break
                    } else if (parcelable is SubComment && parcelable.id == replyToComment) {
                        i = idx + 1
                        while (i < p.items.size && p.items[i] is SubComment) {
                            i++
                        }
                        break
                    }
                    idx++
                }

                if (i >= 0) {
                    p.items.add(i, SubComment(1, comment))
                    p.e(i)
                } else {
                    // No match was found, so the reply is appended at the end.
                    p.items.add(SubComment(1, comment))
                    p.e(p.items.size - 1)
                }
            } else {
                p.items.add(comment)
                p.e(p.items.size - 1)
            }
        }
    }
}
