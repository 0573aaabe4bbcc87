/*
 * Handles the outcome of reposting a video. On success it closes the dialog, shows a toast, stores
 * the returned counts and marks the video as reposted and liked. It then re-renders the video
 * through mapVideo and refreshes row 0. On failure it toasts the exception text and keeps the
 * dialog open.
 */
package app.post.ui

import android.content.DialogInterface
import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.vk.api.model.VKApiRepostResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class VideoRepostCallback(
        private val dialog: DialogInterface, private val fragment: PostFragment
) : VKApiCallback<VKApiRepostResponse> {
    override fun success(result: VKApiRepostResponse) {
        dialog.dismiss()
        fragment.context?.let {
            Toast.makeText(it, R.string.videos_reposted_successfully, Toast.LENGTH_SHORT).show()
        }
        // Video mixes field styles: the repost count goes into reposts_count but the like count
        // goes into likes.
        fragment.video?.reposts_count = result.repostCount
        fragment.video?.likes = result.likesCount
        fragment.video?.user_reposted = true
        fragment.video?.user_likes = true
        // If the fragment holds no video, this redraw is skipped.
        fragment.video?.let { fragment.mapVideo(it) }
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
