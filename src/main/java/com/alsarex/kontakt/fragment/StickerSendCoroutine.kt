/*
 * After a sticker is sent, this records it as recently used for the current user and announces the
 * change on the default EventBus. sendKontactSticker downloads a sticker's original image, uploads
 * it as a photo while reporting progress, deletes the local copy and sends a comment holding that
 * photo.
 */
package com.alsarex.kontakt.fragment

import app.sticker.repo.StickersRepo
import api.APIManager
import org.greenrobot.eventbus.EventBus
import com.alsarex.kontakt.events.UpdateRecentStickersEvent
import com.alsarex.kontakt.model.KSticker
import ui.callback.Result as SyncResponse
import com.alsarex.kontakt.model.Attachments
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosUpload
import com.vk.api.sdk.VKApiProgressListener
import com.vk.sdk.api.model.VKApiModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import upload.UploadListener
import app.util.FileDownloader

/**
 * После успешной отправки стикера. Шаги:
 *
 * 1. Сохраняем sticker в "recently-used" репо
 * 2. Постим [UpdateRecentStickersEvent] в [EventBus].
 */
internal class StickerSendCoroutine(
    private val sticker: KSticker,
) {
    suspend fun run() {
        StickersRepo().saveRecentSticker(sticker, APIManager.getUserId())
        EventBus.getDefault().post(UpdateRecentStickersEvent())
    }
}

suspend fun sendKontactSticker(fragment: BoardFragment, sticker: KSticker, uploadListener: UploadListener?) {
    // Part of the original URI after the last '/'
    val extension = sticker.originalUri?.run {
        // pos is one past the last '/', and taking the minimum with lastIndex keeps substring in
        // range. For "a/b.png", pos is 2 and the suffix is "b.png"; a URI ending in '/' yields
        // only that last character.
        val pos = this.lastIndexOf('/') + 1
        substring(Math.min(pos, lastIndex))
    }
    val file = withContext(Dispatchers.IO) {
        FileDownloader.downloadFile(fragment.context, sticker.originalUri, "sticker${sticker.id}$extension")
    } ?: return
    val uploader = VKPhotosUpload(
        photoFile = file, name = file.name, dispatcher = Dispatchers.IO,
        progressListener = object : VKApiProgressListener {
            override fun onProgress(progress: Int, max: Int) {
                // Progress is reported as a fraction of max, so 50 of 200 gives 0.25.
                uploadListener?.onProgress(progress.toFloat() / max.toFloat())
            }
        }
    )
    val result = uploader.execute()
    // The downloaded file is deleted whether the upload succeeded or failed.
    file.delete()
    when(result) {
        is SyncResponse.Failure -> uploadListener?.onError()
        else -> {
            val attachments = Attachments()
            // Any result other than Failure is cast to Success<Photo>. Its photo becomes the only
            // attachment of a new draft, which is sent through sendPlainComment with the same
            // listener.
            attachments.add((result as SyncResponse.Success<Photo>).result)
            val draft = BoardFragment.CommentDraft(attachments = attachments)
            fragment.sendPlainComment(draft, uploadListener)
        }
    }
}
