/*
 * Handles the outcome of reposting a photo to the user's own wall. On success it closes the dialog
 * and shows a toast. It then stores the returned counts and marks the photo as both reposted and
 * liked by the user. Finally it re-renders the photo and refreshes row 0. On failure it shows the
 * exception text in a toast.
 */
package app.post.ui

import android.content.DialogInterface
import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.vk.api.model.VKApiRepostResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class PhotoRepostCallback(
        private val dialog: DialogInterface, private val fragment: PostFragment
) : VKApiCallback<VKApiRepostResponse> {
    override fun success(result: VKApiRepostResponse) {
        dialog.dismiss()
        fragment.context?.let {
            Toast.makeText(it, R.string.photos_repost_successfully, Toast.LENGTH_SHORT)
                    .show()
        }
        fragment.photo?.reposts = result.repostCount
        fragment.photo?.likes = result.likesCount
        // Both flags are set to true without reading them from the response.
        fragment.photo?.user_reposted = true
        fragment.photo?.user_likes = true
        // The fragment's photo can be null, and then no redraw happens. The row 0 refresh below
        // still runs if the adapter has items.
        fragment.photo?.let { fragment.mapPhoto(it) }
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
