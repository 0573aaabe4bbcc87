/*
 * Uploads the current video attachment, reports per-attachment and overall progress to the
 * listener, and on success records the video as owned by the current user. The shared counter i
 * picks the current attachment. After each upload the code either calls action when i is the last
 * pending index, or advances i and continues through uploadVideos, so the uploads run one after
 * another.
 */
package app.chat

import kotlinx.coroutines.Dispatchers
import api.APIManager
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.requests.video.VKVideoUpload
import com.vk.api.sdk.VKApiProgressListener
import ui.callback.Result
import upload.UploadListener
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun ChatFragment.uploadVideo(attachment: File, uploadState: ChatFragment.ComposerState, i: AtomicInteger, listener: UploadListener?) {
    val videoUpload = VKVideoUpload(attachment, Dispatchers.IO, object : VKApiProgressListener {
        override fun onProgress(progress: Int, total: Int) {
            // Progress is reported only while i points inside attachments. For example, progress
            // 50 of a total of 200 reports 0.25.
            if (i.get() in 0 until uploadState.attachments.size) {
                listener?.onAttachmentProgress(uploadState.attachments[i.get()], progress.toFloat() / total)
            }
        }
    })

    val videoUploadResult = videoUpload.execute()

    // The attachment is marked complete whether or not the upload succeeded.
    if (i.get() in 0 until uploadState.attachments.size) {
        listener?.onAttachmentProgress(uploadState.attachments[i.get()], 1f)
    }

    listener?.onProgress(uploadState.getProgressPayload(i.get(), "video"))

    // A failed result adds no video, but the sequence still moves on.
    if (videoUploadResult is Result.Success) {
        val videoId = videoUploadResult.result
        val video = Video()
        video.owner_id = APIManager.getUserId()
        video.id = videoId
        uploadState.videos.add(video)
    }

    // The end test uses pendingUploads, not attachments.
    if (i.get() == uploadState.pendingUploads.lastIndex) {
        action(uploadState, listener)
    } else {
        i.incrementAndGet()
        uploadVideos(uploadState, i, listener)
    }
}
