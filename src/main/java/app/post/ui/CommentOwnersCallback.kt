/*
 * Fills in who each comment replies to once a users-and-groups lookup returns. It scans every item
 * of the PostAdapter and picks the Comment entries that carry a reply_to_user id but have no owner
 * object yet. It sets each owner from the response and redraws only those rows. Reply ids are
 * signed: 17 is looked up in result.users[17], and -42 is looked up in result.groups[42].
 */
package app.post.ui

import android.util.Log
import com.alsarex.kontakt.adapter.PostAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class CommentOwnersCallback(
        private val adapter: PostAdapter
) : VKApiCallback<KontactUsersGroupsResponse> {
    override fun success(result: KontactUsersGroupsResponse) {
        val changedItemsPositions = arrayListOf<Int>()
        for (i in 0 until adapter.items.size) {
            (adapter.items[i] as? Comment)?.let {
                // Comments that already have an owner are skipped, so a repeated or overlapping
                // response does not reassign them or redraw their rows.
                if (it.reply_to_user != 0 && it.getReplyToUser() == null) {
                    // positive ids are users, negative ids are groups
                    it.setReplyToUser(when {
                        it.reply_to_user > 0 -> {
                            result.users[it.reply_to_user]
                        }
                        it.reply_to_user < 0 -> {
                            result.groups[-it.reply_to_user]
                        }
                        else -> {
                            null
                        }
                    })
                    // The position is recorded even when the lookup finds no entry for the id, so
                    // that row is still refreshed.
                    changedItemsPositions.add(i)
                }
            }
        }
        // Notifications are sent after the scan, one per changed position, so rows that did not
        // change are never rebound.
        for (i in changedItemsPositions.indices) {
            adapter.notifyItemChanged(changedItemsPositions[i])
        }
    }

    override fun fail(error: VKApiExecutionException) {
        Log.e("PostFragment", error.message ?: error.toString())
    }
}
