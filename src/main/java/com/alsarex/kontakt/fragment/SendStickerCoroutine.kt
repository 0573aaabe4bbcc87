/*
 * Downloads a sticker's image to a local file and uploads it as a wall photo through the VK SDK,
 * reporting progress to the optional listener. UploadPhotoCallback receives the upload result,
 * sends the photo as a comment carrying stickerId and deletes the local file. If the download
 * returns no file, nothing is uploaded and no listener is called.
 */
package com.alsarex.kontakt.fragment

import android.net.Uri
import com.alsarex.kontakt.model.KSticker
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.utils.FileUtils
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosUploadWallCommand
import com.vk.api.sdk.VK
import upload.UploadListener
import com.vk.api.sdk.VKApiProgressListener

internal class SendStickerCoroutine(val fragment: PostFragment,
                                    val sticker: KSticker,
                                    val progressCallback: UploadListener?,
                                    val stickerId: Int?) {
    suspend fun run() {
        val path = sticker.originalUri
        // the file name keeps the part of the uri after its last '/'
        val i = (sticker.originalUri?.lastIndexOf('/') ?: 0) + 1
        val end = sticker.originalUri?.lastIndex ?: 0
        val file = FileUtils.FileDownloader.download(
            fragment.context, sticker.originalUri,
            "sticker" + sticker.id + path?.substring(Math.min(i, end))
        )
        if (file != null) {
            val encoded = ThemeUtils.getFileName(file)
            val uri = Uri.fromFile(file)
            val progress = UploadProgressListener(this)

            VK.execute(
                VKPhotosUploadWallCommand(uri, encoded,
                    progressListener = progress),
                UploadPhotoCallback(this, file)
            )
        }
    }

    internal class UploadProgressListener(private val coroutine: SendStickerCoroutine): VKApiProgressListener {
        /**
         * Dividing as Double keeps the fraction from truncating, so 512 of 2048 gives 0.25.
         * Without a listener the call returns Unit.
         */
        override fun onProgress(uploaded: Int, length: Int) =
            coroutine.progressCallback?.a((uploaded.toDouble() / length.toDouble()).toFloat()) ?: Unit
    }
}
