/*
 * Reports upload progress for the attachment at the shared counter's current index, forwarding a
 * completed fraction to the optional listener.
 */
package com.alsarex.kontakt.fragment

import com.quavito.flexinput.model.Attachment
import com.vk.api.sdk.VKApiProgressListener
import java.util.concurrent.atomic.AtomicInteger
import upload.UploadListener

class AttachmentProgressListener(private val callback: UploadListener?,
                                 private val attachments: List<*>,
                                 private val currentAttachNum: AtomicInteger): VKApiProgressListener {
    override fun onProgress(bytesWritten: Int, contentLength: Int) {
        callback?.apply {
            // The counter is read on every call, so the uploader must advance it between
            // attachments; for example, 512 of 2048 bytes reports 0.25.
            onAttachmentProgress(attachments[currentAttachNum.get()] as Attachment<*>, (bytesWritten.toDouble() / contentLength.toDouble()).toFloat())
        }
    }
}
