/*
 * Reports upload progress to an optional UploadListener, pairing each update with the attachment
 * at the shared index's current position.
 */
package com.alsarex.kontakt.fragment

import com.quavito.flexinput.model.Attachment
import com.vk.api.sdk.VKApiProgressListener
import upload.UploadListener
import java.util.concurrent.atomic.AtomicInteger

internal class AttachmentUploadListener(
    private val callback: UploadListener?,
    private val attachments: List<Attachment<*>>,
    private val index: AtomicInteger
) : VKApiProgressListener {

    override fun onProgress(done: Int, total: Int) {
        // The index is read on every call, so advancing it between uploads changes which
        // attachment is reported; for example, 30 of 120 gives 0.25.
        callback?.onAttachmentProgress(index.get().let { attachments[it] }, (done.toDouble() / total.toDouble()).toFloat())
    }
}
