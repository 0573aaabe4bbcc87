/*
 * Reposts a photo to the wall after the user confirms the repost dialog, using the text typed
 * there. On success it closes the dialog and shows a toast. It then copies the new repost and like
 * counts into the photo the fragment currently holds, marks that photo as reposted and liked, and
 * passes it to PostFragment.getPostForPhoto. Finally it refreshes the first row of the fragment's
 * second adapter. Cancelling only closes the dialog, and a failed request leaves the dialog open
 * and shows an error toast.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.api.wall.WallApi
import dialogs.DialogHelper
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.vk.api.model.VKApiRepostResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class RepostPhotoListener(private val photo: Photo, private val fragment: PostFragment) : DialogHelper.ConfirmDialogListener {
    override fun onRepostConfirmed(dialog: DialogInterface, text: String) {
        // The photo given to this listener is the one reposted. The counters below are written to
        // whatever photo PostFragment.getPhoto returns when the response arrives.
        WallApi.repost(photo.toAttachmentString().toString(),
                text, callback = object : VKApiCallback<VKApiRepostResponse> {
            override fun success(result: VKApiRepostResponse) {
                dialog.dismiss()
                fragment.context?.let { context ->
                    Toast.makeText(context, R.string.photos_repost_successfully,
                            Toast.LENGTH_SHORT).show()
                }
                // Each step re-reads the photo, so if the fragment holds no photo, every update is
                // skipped.
                PostFragment.getPhoto(fragment)?.let {
                    it.reposts = result.repostCount
                }
                PostFragment.getPhoto(fragment)?.likes = result.likesCount
                PostFragment.getPhoto(fragment)?.let {
                    it.user_reposted = true
                }
                PostFragment.getPhoto(fragment)?.user_likes = true
                PostFragment.getPhoto(fragment)?.let {
                    PostFragment.getPostForPhoto(fragment, it)
                }
                // Row 0 is refreshed only when the second adapter exists and has at least one
                // item.
                if ((fragment.adapter2?.itemCount ?: 0) > 0) {
                    fragment.adapter2?.notifyItemChanged(0)
                }
            }

            override fun fail(error: VKApiExecutionException) {
                fragment.context?.let { context ->
                    Toast.makeText(context, error.toString() ?: context.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    override fun onRepostCancelled(dialog: DialogInterface) {
        dialog.dismiss()
    }
}
