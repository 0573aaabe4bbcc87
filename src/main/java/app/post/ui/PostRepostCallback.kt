/*
 * Handles the outcome of reposting a wall post. On success it closes the dialog, shows a toast,
 * stores the returned repost and like counts and marks the post as reposted and liked. It then
 * refreshes row 0. On failure it toasts the exception text.
 */
package app.post.ui

import android.content.DialogInterface
import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.vk.api.model.VKApiRepostResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class PostRepostCallback(
        private val dialog: DialogInterface, private val fragment: PostFragment
) : VKApiCallback<VKApiRepostResponse> {
    override fun success(result: VKApiRepostResponse) {
        dialog.dismiss()
        fragment.context?.let {
            Toast.makeText(it, R.string.wall_repost_successfully, Toast.LENGTH_SHORT).show()
        }
        // These fields are named reposts_count and likes_count on Post, unlike reposts and likes
        // on Photo.
        fragment.post?.reposts_count = result.repostCount
        fragment.post?.likes_count = result.likesCount
        fragment.post?.user_reposted = true
        fragment.post?.user_likes = true
        // No separate redraw call is made for the post, so its updated counts appear only through
        // this row 0 rebind.
        fragment.adapter?.let {
            if (it.itemCount > 0) {
                it.notifyItemChanged(0)
            }
        }
    }

    override fun fail(error: VKApiExecutionException) {
        fragment.context?.let {
            Toast.makeText(it, error.toString(), Toast.LENGTH_SHORT).show()
        }
    }
}
