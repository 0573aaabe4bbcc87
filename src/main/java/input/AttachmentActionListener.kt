package input

import com.quavito.flexinput.model.Attachment
import upload.UploadListener

/** The extra action buttons of the input: settings, send and the alternate send. */
interface AttachmentActionListener {
    fun onSettings()
    fun onSend(attachments: List<Attachment<*>>, attachmentsListener: UploadListener)
    fun onSendAlternate(attachments: List<Attachment<*>>, attachmentsListener: UploadListener)
}
