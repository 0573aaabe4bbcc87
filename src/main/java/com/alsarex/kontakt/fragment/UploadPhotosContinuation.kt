/*
 * Uploads the photo at the shared index, reports its progress, and then chains the rest of the
 * photos. The AtomicInteger index is shared with the progress listener and the fragment. Each run
 * reads the index to find its attachment, then either finishes through onPhotosUploaded or
 * advances the index and starts the next upload. Successful results build up in
 * params.uploadedAttachments across the chain.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosUpload
import com.vk.sdk.api.model.VKApiModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import ui.callback.Result
import upload.UploadListener
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

internal class UploadPhotosContinuation(
    private val photoFile: File,
    private val uploadListener: UploadListener?,
    private val params: TreeCommentsFragment.CommentSendParams,
    private val index: AtomicInteger,
    private val fragment: TreeCommentsFragment
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val fileName = photoFile.name
        val backgroundDispatcher = Dispatchers.b()
        // The listener reads the same index, so its progress goes to the attachment being uploaded
        // now.
        val listener = AttachmentUploadProgressListener(uploadListener, params, index)
        val vkPhotosUpload = VKPhotosUpload(
            progressListener = listener,
            dispatcher = backgroundDispatcher,
            photo = photoFile,
            attachmentFileName = fileName
        )

        val res = vkPhotosUpload.execute()

        // This marks the attachment as complete even when the upload failed.
        uploadListener?.onAttachmentProgress(params.photoAttachments[index.get()], 1f)
        uploadListener?.onProgress(params.getProgress(index.get(), "photo"))

        // A failed result is skipped and the chain still goes on, so uploadedAttachments can hold
        // fewer entries than photoFiles.
        if (res is Result.Success<*>) {
            val photo = res.data as VKApiModel?
            params.uploadedAttachments.add(photo)
        }

        // The last photo finishes the upload, otherwise the next one is started
        if (params.photoFiles.size - 1 == index.get()) {
            fragment.onPhotosUploaded(params, uploadListener)
        } else {
            // The index is incremented before the next upload so that run and its listener see the
            // new position. For example, with 3 files, indices 0 and 1 chain onward and index 2
            // finishes.
            index.incrementAndGet()
            fragment.uploadPhotos(params, index, uploadListener)
        }
    }
}
