package requests

import api.APIManager
import app.kontakt.extensions.substringAfterLastSlash
import app.util.FileDownloader
import com.alsarex.kontakt.App
import com.alsarex.kontakt.model.Attachments
import com.alsarex.kontakt.model.KSticker
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.requests.docs.VKDocsUpload
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosUpload
import com.alsarex.kontakt.vk.api.requests.video.VKVideoUpload
import com.vk.api.sdk.VKApiProgressListener
import java.io.File
import kotlinx.coroutines.Dispatchers
import ui.callback.Result

/**
 * Uploads one file each and adds what the server saved to [Attachments]. Returns whether the
 * upload succeeded.
 */
object UploadApi {

    private val noProgress = object : VKApiProgressListener {
        override fun onProgress(progress: Int, max: Int) {
        }
    }

    suspend fun uploadVideo(file: File, groupId: Int, attachments: Attachments): Boolean {
        val result = VKVideoUpload(file, Dispatchers.IO, noProgress).execute()
        if (result !is Result.Success) return false
        val video = Video()
        video.owner_id = APIManager.getUserId()
        video.id = result.result
        attachments.add(video)
        return true
    }

    suspend fun uploadPhoto(file: File, groupId: Int, attachments: Attachments): Boolean {
        val result = VKPhotosUpload(file, file.name, groupId = groupId, dispatcher = Dispatchers.IO,
                progressListener = noProgress).execute()
        if (result !is Result.Success) return false
        attachments.add(result.result)
        return true
    }

    suspend fun uploadDoc(file: File, attachments: Attachments): Boolean {
        val result = VKDocsUpload(file, file.name, dispatcher = Dispatchers.IO, progressListener = noProgress,
                uploadType = VKDocsUpload.TYPE_WALL).execute()
        if (result !is Result.Success) return false
        result.result.docs.forEach { attachments.add(it) }
        result.result.audioMessages.forEach { attachments.add(it) }
        result.result.graffities.forEach { attachments.add(it) }
        return true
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
