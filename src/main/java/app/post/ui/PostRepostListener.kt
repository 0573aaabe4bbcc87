/*
 * Dialog listener that reposts the wall post with the entered text as the message when the user
 * submits. On cancel it just closes the dialog.
 */
package app.post.ui

import android.content.DialogInterface
import app.vk.api.WallApi
import com.alsarex.kontakt.model.Post
import dialogs.DialogHelper

class PostRepostListener(
        private val post: Post, private val fragment: PostFragment
) : DialogHelper.TextInputListener {
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }

    override fun onTextInput(dialog: DialogInterface, text: String) {
        // The dialog is handed to PostRepostCallback, which dismisses it only on success.
        WallApi.repost(post.toAttachmentString().toString(), text, callback = PostRepostCallback(dialog, fragment))
    }
}
