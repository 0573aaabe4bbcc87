package app.post.ui

import kotlinx.coroutines.Dispatchers
import app.post.ui.PostFragment.CommentDraft
import com.alsarex.kontakt.model.AudioMessage
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Graffiti
import com.alsarex.kontakt.vk.api.model.docs.DocsSaveResponse
import com.alsarex.kontakt.vk.api.requests.docs.VKDocsUpload
import ui.callback.Result
import upload.UploadListener
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * Uploads one doc file, adds what was saved to the draft's attachments, then passes the unchanged
 * counter to sendStickerAction.
 */
internal suspend fun uploadDocs(
    file: File,
    draft: CommentDraft,
    listener: UploadListener?,
    counter: AtomicInteger,
    fragment: PostFragment
) {
    val fileName = file.name
    val upload = VKDocsUpload(
        file,
        fileName,
        dispatcher = Dispatchers.IO,
        progressListener = DocUploadProgressListener(listener, draft, counter),
        retryCount = 0
    )
    // A failed result reports an error and does not go on to sendStickerAction.
    val res = upload.execute()
    if (res is Result.Success<*>) {
        // A saved document may come back as a doc, an audio message or a graffiti
        val result = res.result as DocsSaveResponse
        result.docs.forEach { draft.attachments.add(it) }
        result.audioMessages.forEach { draft.attachments.add(it) }
        result.graffities.forEach { draft.attachments.add(it) }
    } else {
        listener?.onError()
        return
    }
    fragment.sendStickerAction(listener, draft, counter)
}
