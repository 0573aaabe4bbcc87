/*
 * Reports a document's upload progress to the optional upload listener. The fraction goes to the
 * draft's doc entry at the shared counter's current index.
 */
package app.post.ui

import app.post.ui.PostFragment.CommentDraft
import com.quavito.flexinput.model.Attachment
import com.vk.api.sdk.VKApiProgressListener
import upload.UploadListener
import java.util.concurrent.atomic.AtomicInteger

class DocUploadProgressListener(
    private val listener: UploadListener?,
    private val draft: CommentDraft,
    private val counter: AtomicInteger
) : VKApiProgressListener {

    override fun onProgress(progress: Int, total: Int) {
        // The counter must index an existing docFiles entry. Float division makes a zero total
        // give NaN or Infinity rather than throw.
        listener?.onAttachmentProgress(
            draft.docFiles[counter.get()] as Attachment<*>,
            progress.toFloat() / total
        )
    }
}
