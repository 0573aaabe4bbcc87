/*
 * Receives the result of a sticker photo upload. On success the photo becomes the only attachment
 * of a comment with empty text and the coroutine's stickerId. On failure the listener's b is
 * called. The downloaded file is deleted in both cases.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.model.Attachments
import com.alsarex.kontakt.model.Photo
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.io.File

internal class UploadPhotoCallback(
    private val coroutine: SendStickerCoroutine,
    private val file: File
) : VKApiCallback<Photo> {
    override fun success(result: Photo) {
        val attachments = Attachments()
        attachments.add(result)
        with(coroutine) {
            PostFragment.sendComment(
                fragment,
                false,
                0,
                stickerId,
                "",
                null, attachments, progressCallback
            )
        }
        file.delete()
    }
    override fun fail(error: VKApiExecutionException) {
        coroutine.progressCallback?.b()
        file.delete()
    }
}
