/*
 * Fills in the replied-to owner on comment rows once the user and group lookup returns, and
 * refreshes each row it changes.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.SubComment
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiOwner

internal class ReplyOwnerCallback(private val handler: CommentsLoadHandler) :
    VKApiCallback<KontactUsersGroupsResponse> {
    override fun success(result: KontactUsersGroupsResponse) {
        val adapter = handler.getAdapter() ?: return
        for (i in 0 until adapter.items.size) {
            val parcelable = adapter.items[i]
            // Only rows with a nonzero reply id and no owner yet are changed; a positive id reads
            // users, and a negative one reads groups, so -15 uses groups[15].
            if (parcelable is Comment && parcelable.reply_to_user != 0 && parcelable.replyToUser == null) {
                val replyToUserId = parcelable.reply_to_user
                val owner: VKApiOwner? = if (replyToUserId > 0) {
                    result.users[replyToUserId] as VKApiOwner?
                } else if (replyToUserId < 0) {
                    result.groups[-replyToUserId] as VKApiOwner?
                } else {
                    null
                }
                // An id missing from the result sets null, so that row stays eligible for a later
                // lookup.
                parcelable.replyToUser = owner
                adapter.notifyItemChanged(i)
            } else if (parcelable is SubComment && parcelable.comment.reply_to_user != 0 && parcelable.comment.replyToUser == null) {
                val replyToUserId2 = parcelable.comment.reply_to_user
                val owner2: VKApiOwner? = if (replyToUserId2 > 0) {
                    result.users[replyToUserId2] as VKApiOwner?
                } else if (replyToUserId2 < 0) {
                    result.groups[-replyToUserId2] as VKApiOwner?
                } else {
                    null
                }
                parcelable.comment.replyToUser = owner2
                adapter.notifyItemChanged(i)
            }
        }
    }

    /**
     * Failures are ignored, and rows keep their null owners.
     */
    override fun fail(error: VKApiExecutionException) {}

}
