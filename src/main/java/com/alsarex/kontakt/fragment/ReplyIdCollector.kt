/*
 * Walks a comment's reply tree depth first, laying out each reply to the given width through
 * ThemeUtils. It appends each reply's target to the caller's shared lists: positive reply_to_user
 * values go to repliedToUsers and negative ones, negated, to repliedToGroups. The lists are filled
 * in place without checks, so ids can repeat, and the width stays the same at every depth.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.model.Comment
import com.vk.sdk.api.model.VKList

internal class ReplyIdCollector(
    private val context: Context,
    private val replyImageSize: Int,
    loadCallback: CommentsLoadCallback,
    private val repliedToUsers: ArrayList<Int>,
    private val repliedToGroups: ArrayList<Int>,
    comments: VKList<Comment>,
) : Function3<Int, Comment, Int, Unit> {

    override fun invoke(level: Int, comment: Comment, width: Int) {
        collectThreadReplies(level, comment, width)
    }

    private fun collectThreadReplies(level: Int, comment: Comment, width: Int) {
        for (threadComment in comment.getThread_items()) {
            ThemeUtils.layoutComment(threadComment, context, width, replyImageSize)
            when {
                threadComment.reply_to_user > 0 -> repliedToUsers.add(threadComment.reply_to_user)
                threadComment.reply_to_user < 0 -> repliedToGroups.add(-threadComment.reply_to_user)
            }
            collectThreadReplies(level + 1, threadComment, width)
        }
    }
}
