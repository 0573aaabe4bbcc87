/*
 * Forwards upload progress fractions to an optional UploadListener, naming the attachment picked
 * by a shared AtomicInteger.
 */
package com.alsarex.kontakt.fragment

import com.quavito.flexinput.model.Attachment
import com.vk.api.sdk.VKApiProgressListener
import upload.UploadListener
import java.util.concurrent.atomic.AtomicInteger

internal class AttachmentUploadListenerCopy(
    private val callback: UploadListener?,
    private val attachments: List<Attachment<*>>,
    private val index: AtomicInteger
) : VKApiProgressListener {
    override fun onProgress(done: Int, total: Int) {
        // An index outside the list throws, and a total of zero gives NaN or Infinity rather than
        // an exception; for example, 50 of 200 sends 0.25.
        callback?.onAttachmentProgress(index.get().let { attachments[it] }, (done.toDouble() / total.toDouble()).toFloat())
    }
}
