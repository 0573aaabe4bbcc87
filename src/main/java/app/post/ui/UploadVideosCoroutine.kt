/*
 * Uploads the draft video at the shared counter's index and marks its attachment complete. On
 * success it adds a video owned by the current user to the draft. After the last video it runs the
 * fragment's upload sequence; otherwise it advances the counter and calls the photo upload.
 */
package app.post.ui

import kotlinx.coroutines.Dispatchers
import api.APIManager
import app.post.ui.PostFragment.CommentDraft
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.requests.video.VKVideoUpload
import com.quavito.flexinput.model.Attachment
import ui.callback.Result
import upload.UploadListener
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun uploadVideos(
    file: File,
    listener: UploadListener?,
    draft: CommentDraft,
    counter: AtomicInteger,
    fragment: PostFragment
) {
    val upload = VKVideoUpload(
        file,
        Dispatchers.IO,
        VideoUploadProgressListener(listener, draft, counter)
    )
    val r = upload.execute()
    // Reported as 1.0 whether or not the upload succeeded.
    listener?.onAttachmentProgress(
        draft.videoAttachments[counter.get()] as Attachment,
        1.0f
    )
    listener?.onProgress(draft.getProgress(counter.get(), "video"))
    if (r is Result.Success<*>) {
        // The upload returns only the new video's id; the owner is the current user
        val v = Video()
        v.owner_id = APIManager.getUserId()
        // The result is read as any Number and narrowed to Int; a non-numeric result would throw
        // on the cast.
        v.id = (r.result as Number).toInt()
        draft.attachments.add(v)
    }
    // Finish after the last video, otherwise go on with the next one
    if (draft.videoFiles.size - 1 == counter.get()) {
        // Example: with two videos, index 0 advances and moves on, while index 1 reaches this
        // branch.
        fragment.runUploadSequence(draft, listener)
    } else {
        counter.incrementAndGet()
        fragment.runPhotoUpload(draft, counter, listener)
    }
}
