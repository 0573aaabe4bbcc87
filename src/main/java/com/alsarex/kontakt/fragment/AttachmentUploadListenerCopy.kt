package com.alsarex.kontakt.fragment

import com.quavito.flexinput.model.Attachment
import com.vk.api.sdk.VKApiProgressListener
import kontakt.input.widget.callbacks.AttachmentProgressCallback
import java.util.concurrent.atomic.AtomicInteger

internal class AttachmentUploadListenerCopy(
    private val callback: AttachmentProgressCallback?,
    private val attachments: List<Attachment<*>>,
    private val index: AtomicInteger
) : VKApiProgressListener {
    /**
     * This behaves like AttachmentUploadListener: the shared index is read per callback, and
     * done/total is reported as Float.
     */
    override fun onProgress(done: Int, total: Int) {
        callback?.onUploadProgress(index.get().let { attachments[it] }, (done.toDouble() / total.toDouble()).toFloat())
    }
}
