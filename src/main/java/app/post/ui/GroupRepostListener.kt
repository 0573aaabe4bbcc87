/*
 * Dialog listener that, on submit, reposts the photo to the given group's wall with the entered
 * text as the message. On cancel it only closes the dialog.
 */
package app.post.ui

import android.content.DialogInterface
import app.vk.api.WallApi
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Photo
import dialogs.DialogHelper

class GroupRepostListener(
        private val photo: Photo, private val group: Group, private val fragment: PostFragment
) : DialogHelper.TextInputListener {
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }

    override fun onTextInput(dialog: DialogInterface, text: String) {
        // The dialog is handed to the callback, so it closes only after the repost succeeds.
        WallApi.repost(photo.toAttachmentString().toString(), text, group.id, callback = GroupRepostCallback(dialog, fragment))
    }
}
