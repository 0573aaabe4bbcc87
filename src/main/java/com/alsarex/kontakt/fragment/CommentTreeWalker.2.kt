package com.alsarex.kontakt.fragment

import android.content.Context
import android.util.DisplayMetrics
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.navigation.ThemeUtils
import com.vk.sdk.api.model.VKList

class CommentTreeWalker(private val context: Context,
                        handler: TreeCommentsFragment.CommentsResponseHandler,
                        metrics: DisplayMetrics,
                        private val sourceType: Int,
                        private val userIds: ArrayList<Int>,
                        private val groupIds: ArrayList<Int>,
                        response: VKList<*>): (Int, Comment, Int)->Unit {

    // Prepares all replies recursively and collects the user and group ids they reply to
    fun processThread(i: Int, comment: Comment, favoriteColor: Int) {
        for (reply in comment.thread_items) {
            ThemeUtils.prepareComment(reply, context, favoriteColor, sourceType)

            // Zero means no reply target, so nothing is added. Group ids are stored negated as
            // positive values, and duplicates are kept.
            if (reply.reply_to_user > 0)
                userIds.add(reply.reply_to_user)
            else if (reply.reply_to_user < 0)
                groupIds.add(-reply.reply_to_user)

            // Depth-first: a reply's own thread is fully handled before its next sibling, one
            // level deeper.
            processThread(i + 1, reply, favoriteColor)
        }
    }

    /**
     * Function form of processThread, taking the depth, the comment and the favourite colour.
     */
    override fun invoke(p1: Int, p2: Comment, p3: Int) {
        processThread(p1, p2, p3)
    }

}
