/*
 * Fills in the missing replyToUser of comments in the adapter from a resolved users-and-groups
 * response. It scans every item, both plain Comment and SubComment, which wraps its own comment.
 * It records each position it fills in and notifies those positions after the scan. A failed
 * request is only logged.
 */
package com.alsarex.kontakt.fragment

import android.util.Log
import com.alsarex.kontakt.adapter.CommentsAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.SubComment
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class UsersGroupsResolveCallback(private val adapter: CommentsAdapter): VKApiCallback<KontactUsersGroupsResponse> {

    override fun success(result: KontactUsersGroupsResponse) {
        // Positions are collected during the scan and notified afterwards, one notifyItemChanged
        // per filled item.
        val changedItemsPositions = ArrayList<Int>()
        for (i in 0 until adapter.items.size) {
            val item = adapter.items[i]
            if (item is Comment) {
                // Zero means the comment replies to no one, so there is nothing to resolve.
                if (item.reply_to_user == 0) continue
                // Items that already have a replyToUser are left alone, so calling success again
                // only touches unresolved ones.
                if (item.replyToUser == null) {
                    // Positive ids are users, negative ids are groups
                    val replyToUser = when {
                        item.reply_to_user > 0 -> result.users[item.reply_to_user]
                        // The sign is dropped for the group lookup. For example, reply_to_user =
                        // -5 reads result.groups[5].
                        item.reply_to_user < 0 -> result.groups[-item.reply_to_user]
                        else -> null
                    }
                    item.replyToUser = replyToUser
                    // The position is recorded even when the lookup yields null. Such an item
                    // stays unresolved and may be filled by a later response.
                    changedItemsPositions.add(i)
                }
            }
            else if (item is SubComment) {
                // SubComment repeats the same rules on its wrapped comment.
                if (item.comment.reply_to_user == 0) continue
                if (item.comment.replyToUser == null) {
                    val replyToUser = when {
                        item.comment.reply_to_user > 0 -> result.users[item.comment.reply_to_user]
                        item.comment.reply_to_user < 0 -> result.groups[-item.comment.reply_to_user]
                        else -> null
                    }
                    item.comment.replyToUser = replyToUser
                    changedItemsPositions.add(i)
                }
            }
        }

        for (position in changedItemsPositions)
            adapter.notifyItemChanged(position)
    }

    override fun fail(error: VKApiExecutionException) {
        // Only the error message, or a fixed text when it is null, is logged. No item is changed.
        Log.e("TreeCommentsFragment", error.errorMsg ?: "error APIManager.getUsersAndGroupsById")
    }

}
