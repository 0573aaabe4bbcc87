/*
 * Reposts a video to the wall after the user confirms the repost dialog, using the text typed
 * there. On success it closes the dialog and shows a toast. It then copies the new repost and like
 * counts into the video the fragment currently holds, marks that video as reposted and liked, and
 * passes it to PostFragment.getPostForVideo. Last, it refreshes the first row of the fragment's
 * second adapter. Cancelling only closes the dialog, and a failed request leaves the dialog open
 * and shows an error toast.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.api.wall.WallApi
import dialogs.DialogHelper
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.VKApiRepostResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class RepostVideoListener(private val video: Video, private val fragment: PostFragment) : DialogHelper.ConfirmDialogListener {
    override fun onRepostConfirmed(dialog: DialogInterface, text: String) {
        // The video given to this listener is the one reposted. The counters below go to whatever
        // video PostFragment.getVideo returns when the response arrives.
        WallApi.repost(video.toAttachmentString().toString(),
                text, callback = object : VKApiCallback<VKApiRepostResponse> {
            override fun success(result: VKApiRepostResponse) {
                dialog.dismiss()
                fragment.context?.let { context ->
                    Toast.makeText(context, R.string.videos_reposted_successfully,
                            Toast.LENGTH_SHORT).show()
                }
                // Every update re-reads the video through a safe call, so all of them are skipped
                // when the fragment holds none.
                PostFragment.getVideo(fragment)?.reposts_count = result.repostCount
                PostFragment.getVideo(fragment)?.likes = result.likesCount
                PostFragment.getVideo(fragment)?.user_reposted = true
                PostFragment.getVideo(fragment)?.user_likes = true
                PostFragment.getVideo(fragment)?.let { PostFragment.getPostForVideo(fragment, it) }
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
