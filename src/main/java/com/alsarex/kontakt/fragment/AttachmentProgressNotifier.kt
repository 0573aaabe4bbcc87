/*
 * Reports VK upload progress as a fraction for the attachment at a shared index.
 */
package com.alsarex.kontakt.fragment

import com.quavito.flexinput.model.Attachment
import com.vk.api.sdk.VKApiProgressListener
import upload.UploadListener
import java.util.concurrent.atomic.AtomicInteger

class AttachmentProgressNotifier(
        private val callback: UploadListener?,
        private val attachments: List<Attachment<*>>,
        private val index: AtomicInteger
): VKApiProgressListener {
    override fun onProgress(current: Int, total: Int) {
        // A null callback skips the lookup; current 512, total 2048 gives 0.25.
        callback?.onAttachmentProgress(attachments[index.get()], (current.toDouble() / total).toFloat())
    }
}
