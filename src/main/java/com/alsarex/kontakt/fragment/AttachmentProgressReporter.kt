/*
 * Passes VK upload progress as a fraction, with the attachment the shared index currently selects,
 * to an optional listener.
 */
package com.alsarex.kontakt.fragment

import com.quavito.flexinput.model.Attachment
import com.vk.api.sdk.VKApiProgressListener
import upload.UploadListener
import java.util.concurrent.atomic.AtomicInteger

class AttachmentProgressReporter(
        private val callback: UploadListener?,
        private val attachments: List<Attachment<*>>,
        private val index: AtomicInteger
): VKApiProgressListener {
    override fun onProgress(current: Int, total: Int) {
        // Without a listener nothing is read, so an out-of-range index cannot throw here.
        if (callback != null) {
            val attachment: Attachment<*> = attachments[index.get()]
            callback.onAttachmentProgress(
                    attachment,
                    (current.toDouble() / total.toDouble()).toFloat()
            )
        }
    }
}
