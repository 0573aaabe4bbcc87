/*
 * Handles the confirm button of a photo-deletion dialog by asking the photos API to delete the
 * photo with the current account's access token. A successful reply shows a confirmation toast and
 * finishes the host activity. A failure shows the API error text, or a generic message, and leaves
 * the screen open.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
import android.widget.Toast
import app.post.ui.PostFragment
import com.alsarex.kontakt.R
import api.APIManager as CommentRepository
import com.alsarex.kontakt.api.methods.PhotosApi
import com.alsarex.kontakt.model.Photo
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class DeletePhotoListener(private val photo: Photo, private val fragment: PostFragment) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The dialog is closed before the request starts, so it disappears even while the network
        // call is still pending.
        dialog.dismiss()
        PhotosApi.deletePhoto(CommentRepository.AccountManager.getAccessToken(), photo.id,
                object : VKApiCallback<Boolean> {
                    fun onDeleted(success: Boolean) {
                        // The reply can arrive after the fragment is detached; context is then
                        // null and the toast is skipped.
                        fragment.context?.let {
                            Toast.makeText(it, R.string.photo_deleted_successfully, Toast.LENGTH_SHORT).show()
                        }
                        fragment.activity?.finish()
                    }

                    override fun fail(error: VKApiExecutionException) {
                        fragment.context?.let {
                            Toast.makeText(it, error.message ?: fragment.getString(R.string.an_error_occurred),
                                    Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun success(result: Boolean) {
                        onDeleted(result)
                    }
                })
    }
}
