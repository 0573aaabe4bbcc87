/*
 * Fills in resolved reply targets on adapter items after users and groups have been fetched. Each
 * Comment, or comment wrapped in a SubComment, with a nonzero reply_to_user and no replyToUser yet
 * is looked up. Positive ids are found in users and negative ones, negated, in groups. Its
 * position is then recorded, only those positions are redrawn, and a failure is just logged.
 */
package com.alsarex.kontakt.fragment

import android.util.Log
import com.alsarex.kontakt.adapter.CommentsAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.SubComment
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class ReplyUsersCallback(val adapter: CommentsAdapter): VKApiCallback<KontactUsersGroupsResponse> {
    override fun success(response: KontactUsersGroupsResponse) {
        val positions = ArrayList<Int>()

        // Items that already hold replyToUser are skipped, so a repeated response does not redraw
        // them.
        adapter.items.forEachIndexed { i, item ->
            if (item is Comment && item.reply_to_user != 0 && item.replyToUser == null) {
                item.replyToUser = when {
                    item.reply_to_user > 0 -> response.users[item.reply_to_user]
                    item.reply_to_user < 0 -> response.groups[-item.reply_to_user]
                    else -> null
                }
                positions.add(i)
            }
            else if (item is SubComment && item.comment.reply_to_user != 0 && item.comment.replyToUser == null) {
                item.comment.replyToUser = when {
                    item.comment.reply_to_user > 0 -> response.users[item.comment.reply_to_user]
                    item.comment.reply_to_user < 0 -> response.groups[-item.comment.reply_to_user]
                    else -> null
                }
                positions.add(i)
            }
        }

        for (pos in positions) {
            adapter.notifyItemChanged(pos)
        }
    }

    override fun fail(error: VKApiExecutionException) {
        val tag = "TreeCommentsFragment"
        Log.e(tag, error.errorMsg ?: "error getUsersAndGroupsById")
    }
}
