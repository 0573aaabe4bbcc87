package com.alsarex.kontakt.fragment

import com.quavito.flexinput.model.Attachment
import com.vk.api.sdk.VKApiProgressListener
import java.util.concurrent.atomic.AtomicInteger
import upload.UploadListener

class AttachmentProgressReporter(
    private val callback: UploadListener?,
    private val attachments: List<*>,
    private val currentAttachNum: AtomicInteger
): VKApiProgressListener {

    override fun onProgress(bytesWritten: Int, contentLength: Int) {
        callback?.apply {
            // The attachment index is read on each call, so it follows currentAttachNum; e.g. 300
            // of 1200 bytes gives 0.25.
            onAttachmentProgress(attachments[currentAttachNum.get()] as Attachment<*>, (bytesWritten.toDouble() / contentLength.toDouble()).toFloat())
        }
    }

}
