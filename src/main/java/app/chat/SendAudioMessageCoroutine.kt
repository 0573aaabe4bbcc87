/*
 * Uploads a recorded audio file as a message document, then sends a message carrying the saved
 * attachments to targetPeerId through the fragment's composer. UploadProgressListener forwards
 * upload progress to uploadListener, MessageSendCallback reports the send result to that same
 * listener, and progressListener is handed to sendComposer. If the upload fails, the listener gets
 * onError and the error text is shown in a toast, provided the fragment still has a context.
 */
package app.chat

import android.widget.Toast
import app.kontakt.extensions.randomInRange
import upload.UploadListener
import app.listeners.UploadResultListener
import com.alsarex.kontakt.model.Attachments
import com.alsarex.kontakt.vk.api.model.docs.DocsSaveResponse
import com.alsarex.kontakt.vk.api.requests.docs.VKDocsUpload
import java.io.File
import kotlinx.coroutines.Dispatchers
import ui.callback.Result

internal class SendAudioMessageCoroutine(
    private val audioFile: File,
    private val chatFragment: ChatFragment,
    private val uploadListener: UploadResultListener?,
    private val targetPeerId: Int,
    private val progressListener: UploadListener?
) {
    suspend fun run() {
        val fileName = audioFile.name
        // The upload uses the fragment's current peerId, while the message is addressed to
        // targetPeerId, so the two values need not match.
        val peerId = chatFragment.peerId

        val uploadRequest = VKDocsUpload(
            docFile = audioFile,
            name = fileName,
            type = "audio_message",
            peerId = peerId,
            dispatcher = Dispatchers.IO,
            progressListener = UploadProgressListener(uploadListener),
            uploadType = VKDocsUpload.TYPE_MSG
        )

        when (val uploadResult = uploadRequest.execute()) {
            is Result.Success<*> -> {
                // The cast is unchecked because Result.Success is matched with a star projection.
                // It relies on execute producing a DocsSaveResponse on success.
                @Suppress("UNCHECKED_CAST")
                val response = (uploadResult as Result.Success<DocsSaveResponse>).result
                val attachments = Attachments()

                // All three response lists are merged into one Attachments, in the order docs,
                // audio messages, graffiti.
                response.docs.forEach { attachments.add(it) }
                response.audioMessages.forEach { attachments.add(it) }
                response.graffities.forEach { attachments.add(it) }

                val state = ChatFragment.ComposerState(
                    id = (1..Int.MAX_VALUE).randomInRange(),
                    peerId = targetPeerId,
                    attachments = attachments
                )

                chatFragment.sendComposer(
                    composerState = state,
                    flag = false,
                    callback = MessageSendCallback(uploadListener),
                    listener = progressListener
                )
            }

            is Result.Failure -> {
                // onError is reported before the context check, so the listener hears about the
                // failure even when no toast can be shown.
                uploadListener?.onError()
                val errorMessage = uploadResult.error
                val context = chatFragment.context ?: return
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
            }
        }
    }
}
