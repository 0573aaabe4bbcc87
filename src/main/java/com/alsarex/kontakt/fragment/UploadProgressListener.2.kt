package com.alsarex.kontakt.fragment

import com.vk.api.sdk.VKApiProgressListener

class UploadProgressListener(private val outer: SendStickerTask)
    : VKApiProgressListener {

    override fun onProgress(done: Int, total: Int) {
        // Double division avoids integer truncation. For example, 512 of 2048 gives 0.25.
        outer.callback?.a((done.toDouble() / total.toDouble()).toFloat())
    }

}
