package com.alsarex.kontakt.fragment

import com.vk.api.sdk.VKApiProgressListener

internal class UploadProgressListener(private val coroutine: SendStickerCoroutine): VKApiProgressListener {
    /**
     * Passes the uploaded fraction, e.g. 512 of 1024 as 0.5f.
     */
    override fun onProgress(uploaded: Int, length: Int) =
        coroutine.progressCallback?.a((uploaded.toDouble() / length.toDouble()).toFloat()) ?: Unit
}
