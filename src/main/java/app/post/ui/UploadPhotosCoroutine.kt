/*
 * Uploads the draft photo at the shared counter's index and marks its attachment complete. On
 * success it adds the saved photo to the draft's attachments. The progress listener reads the same
 * counter, so the counter only advances after this upload has finished.
 */
package app.post.ui

import kotlinx.coroutines.Dispatchers
import app.post.ui.PostFragment.CommentDraft
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosUpload
import com.quavito.flexinput.model.Attachment
import com.vk.sdk.api.model.VKApiModel
import ui.callback.Result
import upload.UploadListener
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun uploadPhotos(
    file: File,
    listener: UploadListener?,
    draft: CommentDraft,
    counter: AtomicInteger,
    fragment: PostFragment
) {
    val name = file.name
    val upload = VKPhotosUpload(
        file = file,
        photoFileName = name,
        dispatcher = Dispatchers.IO,
        progressListener = PhotoUploadProgressListener(listener, draft, counter),
    )
    val r = upload.execute()
    // The attachment is shown as full even if the upload failed. photoAttachments needs an entry
    // for every index that photoFiles has.
    listener?.onAttachmentProgress(
        draft.photoAttachments[counter.get()] as Attachment,
        1.0f
    )
    listener?.onProgress(draft.getProgress(counter.get(), "photo"))
    // A failed upload adds nothing and is not reported as an error; the sequence carries on.
    if (r is Result.Success<*>) draft.attachments.add(r.result as VKApiModel)
    // Finish after the last photo, otherwise go on with the next one
    if (draft.photoFiles.size - 1 == counter.get()) {
        fragment.sendFromKeyboard(draft, listener)
    } else {
        // With three photos, indexes 0 and 1 increment here before the next upload; index 2 sends
        // the draft instead.
        counter.incrementAndGet()
        fragment.sendSticker(draft, counter, listener)
    }
}
