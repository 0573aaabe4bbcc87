/*
 * Prepares the collage of a comment that is about to be inserted, running on behalf of
 * CommentInsertCoroutine.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.model.Comment

class CommentSendTask(
    private val insertion: CommentInsertCoroutine,
    private val comment: Comment,
    private val activity: Activity
) {
    fun run() {
        // Replies pass the thread's parent index and top-level comments pass its comment index,
        // while both pass the reply index as the last argument.
        if (comment.reply_to_comment != 0) {
            ThemeUtils.prepareCommentCollage(comment, activity, insertion.commentThread.getParentIndex(), insertion.commentThread.getReplyIndex())
        } else {
            ThemeUtils.prepareCommentCollage(comment, activity, insertion.commentThread.getCommentIndex(), insertion.commentThread.getReplyIndex())
        }
    }
}
