/*
 * Finishes a sticker send. A successful upload's Photo is wrapped in Attachments and posted
 * through sendWithAttachments with the task's listener. A failure calls the listener's b instead.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.model.Attachments
import com.alsarex.kontakt.model.Photo
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.io.File

class UploadCallback(private val outer: SendStickerTask,
                     private val file: File)
    : VKApiCallback<Photo> {

    override fun success(result: Photo) {
        val attachments = Attachments()
        attachments.add(result)
        outer.fragment.sendWithAttachments(false, 0, "", null, attachments, outer.callback)
        // The downloaded sticker file is deleted on both paths, after the send call here and after
        // the listener call on failure.
        file.delete()
    }

    override fun fail(error: VKApiExecutionException) {
        outer.callback?.b()
        file.delete()
    }
}
