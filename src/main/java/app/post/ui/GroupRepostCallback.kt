/*
 * Handles the outcome of reposting a photo to a group. On success it closes the input dialog and
 * copies the returned repost and like counts into the fragment's photo. It then re-renders the
 * photo, refreshes the first adapter row and shows a success toast. On failure it shows a generic
 * error toast and leaves the dialog open.
 */
package app.post.ui

import android.content.DialogInterface
import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.vk.api.model.VKApiRepostResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class GroupRepostCallback(
        private val dialog: DialogInterface, private val fragment: PostFragment
) : VKApiCallback<VKApiRepostResponse> {
    override fun success(result: VKApiRepostResponse) {
        dialog.dismiss()
        fragment.photo?.reposts = result.repostCount
        fragment.photo?.likes = result.likesCount
        // mapPhoto redraws the photo views from the updated counts.
        fragment.photo?.let { fragment.mapPhoto(it) }
        fragment.adapter?.let {
            // The item-count check avoids notifying position 0 on an empty adapter.
            if (it.itemCount > 0) {
                it.notifyItemChanged(0)
            }
        }
        fragment.context?.let { Toast.makeText(it, R.string.photos_repost_successfully, Toast.LENGTH_SHORT).show() }
    }

    override fun fail(error: VKApiExecutionException) {
        fragment.context?.let {
            Toast.makeText(it, R.string.an_error_occurred, Toast.LENGTH_SHORT).show()
        }
    }
}
