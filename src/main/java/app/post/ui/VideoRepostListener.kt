/*
 * Dialog listener that reposts the video with the entered text as the message on submit. On cancel
 * it only dismisses the dialog.
 */
package app.post.ui

import android.content.DialogInterface
import app.vk.api.WallApi
import com.alsarex.kontakt.model.Video
import dialogs.DialogHelper

class VideoRepostListener(
        private val video: Video, private val fragment: PostFragment
) : DialogHelper.TextInputListener {
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }

    override fun onTextInput(dialog: DialogInterface, text: String) {
        // The video is turned into an attachment string, and VideoRepostCallback handles the
        // response.
        WallApi.repost(video.toAttachmentString().toString(), text, callback = VideoRepostCallback(dialog, fragment))
    }
}
