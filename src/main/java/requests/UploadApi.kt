package requests

import app.kontakt.extensions.substringAfterLastSlash
import app.util.FileDownloader
import com.alsarex.kontakt.App
import com.alsarex.kontakt.model.Attachments
import com.alsarex.kontakt.model.KSticker
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosUpload
import com.vk.api.sdk.VKApiProgressListener
import kotlinx.coroutines.Dispatchers
import ui.callback.Result

/**
 * Uploads a sticker's picture and adds what the server saved to [Attachments]. Returns whether the
 * upload succeeded.
 */
object UploadApi {

    private val noProgress = object : VKApiProgressListener {
        override fun onProgress(progress: Int, max: Int) {
        }
    }

    /**
     * The sticker image is downloaded to the cache, uploaded as a photo and then deleted.
     */
    suspend fun uploadSticker(sticker: KSticker, attachments: Attachments): Boolean {
        val uri: String? = sticker.originalUri?.substringAfterLastSlash()
        val file = FileDownloader.downloadFile(App.getInstance(), sticker.originalUri, "sticker" + sticker.id + uri)
                ?: return false
        val result = VKPhotosUpload(file, file.name, dispatcher = Dispatchers.IO, progressListener = noProgress).execute()
        file.delete()
        if (result !is Result.Success) return false
        attachments.add(result.result)
        return true
    }
}
