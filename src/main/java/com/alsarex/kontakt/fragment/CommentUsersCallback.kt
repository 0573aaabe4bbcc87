/*
 * Fills in reply targets for comments already shown in a PostAdapter once the users and groups
 * have been fetched. It scans every adapter item and resolves each unresolved target from the
 * users map or the groups map, depending on the id's sign. It then refreshes only the rows it
 * touched, while a failure is only logged.
 */
package com.alsarex.kontakt.fragment

import android.util.Log
import com.alsarex.kontakt.adapter.PostAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class CommentUsersCallback(
        private val adapter: PostAdapter) : VKApiCallback<KontactUsersGroupsResponse> {
    override fun success(result: KontactUsersGroupsResponse) {
        val changedItemsPositions = ArrayList<Int>()
        for (i in 0 until adapter.items.size) {
            val item = adapter.items[i]
            if (item is Comment) {
                val comment = item
                // Comments with no reply target, or with one already resolved, are skipped, so a
                // second response leaves them unchanged.
                if (comment.reply_to_user != 0 && comment.replyToUser == null) {
                    comment.replyToUser = when {
                        comment.reply_to_user > 0 ->
                            result.users[comment.reply_to_user]
                        // A target of -7 is looked up as groups[7]. The position is recorded
                        // whether or not the lookup finds an entry.
                        comment.reply_to_user < 0 ->
                            result.groups[-comment.reply_to_user]
                        else -> null
                    }
                    changedItemsPositions += i
                }
            }
        }
        // Change events are sent only after the whole scan, one per touched row.
        for (i in changedItemsPositions.indices) {
            adapter.notifyItemChanged(changedItemsPositions[i])
        }
    }

    override fun fail(error: VKApiExecutionException) {
        Log.e("PostFragment", error.message)
    }
}
