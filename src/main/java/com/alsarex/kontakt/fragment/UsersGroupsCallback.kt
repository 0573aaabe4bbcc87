/*
 * Fills in replyToUser for each adapter item whose reply_to_user id is set but not yet resolved,
 * looking the id up in the users/groups response. It then redraws only those rows. Plain Comment
 * items and SubComment wrappers are handled alike, and a failure is only logged.
 */
package com.alsarex.kontakt.fragment

import android.util.Log
import com.alsarex.kontakt.adapter.CommentsAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.SubComment
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

/**
 * SDK-callback: пришли users/groups по reply_to_user,
 * теперь сматчим их на комментарии/подкомментарии, у которых ещё не
 * было `replyToUser`.
 */
internal class UsersGroupsCallback(
    private val adapter: CommentsAdapter,
) : VKApiCallback<KontactUsersGroupsResponse> {

    override fun success(result: KontactUsersGroupsResponse) {
        val changedItemsPositions = mutableListOf<Int>()
        for (i in 0 until adapter.items.size) {
            val parcelable = adapter.items[i]
            when (parcelable) {
                is Comment -> {
                    // Positive ids index result.users, and negative ids are negated to index
                    // result.groups, so -42 reads groups[42]. Zero means there is no reply target
                    // and is skipped.
                    if (parcelable.reply_to_user != 0 && parcelable.replyToUser == null) {
                        parcelable.replyToUser =
                            if (parcelable.reply_to_user > 0) result.users[parcelable.reply_to_user]
                            else if (parcelable.reply_to_user < 0) result.groups[-parcelable.reply_to_user]
                            else null
                        // The position is recorded even when the lookup finds nothing and
                        // replyToUser stays null. Such rows are scanned again by any later
                        // response.
                        changedItemsPositions.add(i)
                    }
                }
                is SubComment -> {
                    if (parcelable.comment.reply_to_user != 0 && parcelable.comment.replyToUser == null) {
                        parcelable.comment.replyToUser =
                            if (parcelable.comment.reply_to_user > 0) result.users[parcelable.comment.reply_to_user]
                            else if (parcelable.comment.reply_to_user < 0) result.groups[-parcelable.comment.reply_to_user]
                            else null
                        changedItemsPositions.add(i)
                    }
                }
            }
        }
        // Each changed row gets its own notifyItemChanged, and untouched rows are not rebound.
        for (position in changedItemsPositions)
            adapter.notifyItemChanged(position)
    }

    override fun fail(error: VKApiExecutionException) {
        // Nothing else happens on failure, so the affected items keep a null replyToUser.
        Log.e("TreeCommentsFragment", error.errorMsg ?: "error APIManager.getUsersAndGroupsById")
    }
}
