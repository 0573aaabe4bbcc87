/*
 * Sends a sticker as an uploaded photo. It downloads the sticker image on IO and reports an error
 * if the download fails. Otherwise it starts chat.sendSticker in parallel, uploads the file with
 * progress reporting, deletes the local copy and sends the returned photo as a new composer
 * message.
 */
package app.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import app.kontakt.extensions.randomInRange
import app.kontakt.extensions.substringAfterLastSlash
import app.util.FileDownloader
import com.alsarex.kontakt.model.Attachments
import com.alsarex.kontakt.model.KSticker
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosUpload
import com.vk.api.sdk.VKApiProgressListener
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.callback.Result
import upload.UploadListener

class SendStickerAction(private val sticker: KSticker,
                        private val listener: UploadListener?,
                        private val replyId: Int,
                        private val chat: ChatFragment) {

    suspend fun CoroutineScope.execute() {
        val uri: String? = sticker.originalUri?.substringAfterLastSlash()
        // The local file name joins "sticker", the sticker id and the text after the last slash of
        // the URI, so different stickers get different names.
        val file = withContext(Dispatchers.IO) {
            FileDownloader.downloadFile(chat.context, sticker.originalUri, "sticker" + sticker.id + uri)
        }
        if (file == null) {
            listener?.onError()

            return
        }
        // The child coroutine belongs to the caller's scope, so it runs alongside the upload
        // rather than before it.
        launch(Dispatchers.IO) {
            chat.sendSticker(sticker)
        }
        val photosUploadRequest = VKPhotosUpload(file, file.name, dispatcher = Dispatchers.IO, progressListener = object : VKApiProgressListener {
            override fun onProgress(progress: Int, max: Int) {
                // Progress is passed as a fraction: 50 of 200 bytes gives 0.25.
                listener?.onProgress(progress.toFloat() / max)
            }
        })
        val apiResult = photosUploadRequest.execute()
        // The downloaded file is removed whether the upload succeeded or failed.
        file.delete()
        when (apiResult) {
            is Result.Failure -> {
                listener?.onError()
            }
            is Result.Success<Photo> -> {
                val photo: Photo = apiResult.result

                val attachments = Attachments()
                attachments.add(photo)
                // A random positive id in 1..Int.MAX_VALUE is drawn for each send and placed first
                // in the composer state.
                val randomId: Int = (1..Int.MAX_VALUE).randomInRange()
                val composerState: ChatFragment.ComposerState =
                        ChatFragment.ComposerState(randomId, replyId = replyId, attachments = attachments)
                // The reply target and the single photo attachment travel in the composer state,
                // and the same listener receives the send result.
                chat.sendComposer(composerState, false, listener = listener)
            }
        }
    }
}
