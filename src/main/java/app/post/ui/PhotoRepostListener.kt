/*
 * Dialog listener that, on submit, reposts the photo with the entered text as the message and
 * leaves the result to PhotoRepostCallback.
 */
package app.post.ui

import android.content.DialogInterface
import app.vk.api.WallApi
import com.alsarex.kontakt.model.Photo
import dialogs.DialogHelper

class PhotoRepostListener(
        private val photo: Photo, private val fragment: PostFragment
) : DialogHelper.TextInputListener {
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }

    override fun onTextInput(dialog: DialogInterface, text: String) {
        // No group id is passed here, unlike GroupRepostListener, so WallApi.repost's default for
        // that parameter applies.
        WallApi.repost(photo.toAttachmentString().toString(), text,
                callback = PhotoRepostCallback(dialog, fragment))
    }
}
