/*
 * Uploads the video at the shared index, reports its progress, and then chains the remaining
 * videos. The index is shared with the nested progress listener and the fragment, so every report
 * targets params.videoAttachments at the current position. A successful upload becomes a Video
 * record that is added to params.uploadedAttachments. The last index ends the chain through
 * onVideosUploaded.
 */
package com.alsarex.kontakt.fragment

import api.APIManager
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.requests.video.VKVideoUpload
import com.vk.api.sdk.VKApiProgressListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import ui.callback.Result
import upload.UploadListener
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

internal class UploadVideosContinuation(
    private val videoFile: File,
    private val uploadListener: UploadListener?,
    private val params: TreeCommentsFragment.CommentSendParams,
    private val index: AtomicInteger,
    private val fragment: TreeCommentsFragment
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val backgroundDispatcher = Dispatchers.b()
        val vkVideoUpload = VKVideoUpload(
            videoFile = videoFile,
            dispatcher = backgroundDispatcher,
            progressListener = VideoUploadProgressListener(
                uploadListener,
                params,
                index
            )
        )

        val res = vkVideoUpload.execute()

        // Progress is set to full even after a failed upload.
        uploadListener?.onAttachmentProgress(params.videoAttachments[index.get()], 1f)
        uploadListener?.onProgress(params.getProgress(index.get(), "video"))

        if (res is Result.Success<*>) {
            // The result data is taken as a number holding the new video's id.
            val videoId = (res.data as Number).toInt()
            val video = Video()
            // The owner is set from APIManager.getMID() rather than from the upload result.
            video.owner_id = APIManager.getMID()
            video.id = videoId
            params.uploadedAttachments.add(video)
        }

        // The last video finishes the upload, otherwise the next one is started
        if (params.videoFiles.size - 1 == index.get()) {
            fragment.onVideosUploaded(params, uploadListener)
        } else {
            // The index advances before the next call, so with 2 files, index 0 chains onward and
            // index 1 finishes.
            index.incrementAndGet()
            fragment.uploadVideos(params, index, uploadListener)
        }
    }

    /**
     * Turns the byte counts into a fraction for the attachment at the shared index.
     */
    class VideoUploadProgressListener(
        private val listener: UploadListener?,
        private val params: TreeCommentsFragment.CommentSendParams,
        private val index: AtomicInteger
    ) : VKApiProgressListener {

        override fun onProgress(uploadedBytes: Int, totalBytes: Int) {
            listener?.onAttachmentProgress(
                params.videoAttachments[index.get()],
                uploadedBytes.toFloat() / totalBytes
            )
        }
    }
}
