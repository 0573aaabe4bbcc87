/*
 * Reposts a post to the wall after the user confirms the repost dialog, using the text typed
 * there. On success it closes the dialog and shows a toast. It then writes the new repost and like
 * counts into the post the fragment currently holds and marks that post as reposted and liked.
 * Last, it refreshes the first row of the fragment's second adapter. Cancelling only closes the
 * dialog, and a failed request leaves the dialog open and shows an error toast.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.api.wall.WallApi
import dialogs.DialogHelper
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.vk.api.model.VKApiRepostResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class RepostPostListener(
    private val post: Post,
    private val fragment: PostFragment) : DialogHelper.ConfirmDialogListener {
    override fun onRepostConfirmed(dialog: DialogInterface, text: String) {
        // The post given to this listener is the one reposted. The counters below go to whatever
        // post PostFragment.getPost returns when the response arrives.
        WallApi.repost(post.toAttachmentString().toString(),
                text, callback = object : VKApiCallback<VKApiRepostResponse> {
            override fun success(result: VKApiRepostResponse) {
                dialog.dismiss()
                fragment.context?.let { context ->
                    Toast.makeText(context, R.string.wall_repost_successfully,
                            Toast.LENGTH_SHORT).show()
                }
                // Each field is set through a fresh safe call, so nothing changes when the
                // fragment holds no post.
                PostFragment.getPost(fragment)?.reposts_count = result.repostCount
                PostFragment.getPost(fragment)?.likes_count = result.likesCount
                PostFragment.getPost(fragment)?.user_reposted = true
                PostFragment.getPost(fragment)?.user_likes = true
                // Row 0 is refreshed only when the second adapter exists and is not empty.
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
