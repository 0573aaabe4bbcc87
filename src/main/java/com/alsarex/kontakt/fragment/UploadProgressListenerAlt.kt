/*
 * Converts upload progress into a fraction and passes it to an optional UploadListener, using the
 * attachment at the shared index, in the same way as UploadProgressListener.
 */
package com.alsarex.kontakt.fragment

import com.quavito.flexinput.model.Attachment
import com.vk.api.sdk.VKApiProgressListener
import upload.UploadListener
import java.util.concurrent.atomic.AtomicInteger

class UploadProgressListenerAlt(private val listener: UploadListener?, private val attachments: List<Attachment<*>>, private val index: AtomicInteger): VKApiProgressListener {

    override fun onProgress(progress: Int, max: Int) {
        if (listener != null) {
            // The index is read on each progress call, not fixed at construction.
            val item = attachments[index.get()]
            // The value is computed as a double ratio and then narrowed to float: 30 of 120 gives
            // 0.25.
            listener.onAttachmentProgress(item, progress.toDouble().div(max.toDouble()).toFloat())
        }
    }

}
