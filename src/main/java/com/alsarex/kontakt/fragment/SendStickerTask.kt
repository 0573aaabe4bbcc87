/*
 * Sends a sticker as a photo through a BoardFragment. The sticker is first downloaded to a local
 * file, then uploaded with VKPhotosUploadWallCommand using the fragment's group id. UploadCallback
 * posts the resulting photo and deletes the file. Progress reaches the listener as a done/total
 * fraction. If the download returns null, nothing is uploaded and no callback is called.
 */
package com.alsarex.kontakt.fragment

import android.net.Uri
import com.alsarex.kontakt.model.KSticker
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.utils.FileUtils
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosUploadWallCommand
import com.vk.api.sdk.VK
import upload.UploadListener
import com.vk.api.sdk.VKApiProgressListener

class SendStickerTask(val fragment: BoardFragment, private val sticker: KSticker, val callback: UploadListener?) {

    fun send() {
        // Takes the text after the last slash; for "a/b/s.png" the slash is at 3, so min(4, 8)
        // gives "s.png". With no slash, -1 + 1 gives the whole string. A null URI leaves fileName
        // null, which the template below writes as "null".
        val fileName =
                sticker.originalUri?.substring(Math.min((sticker.originalUri?.lastIndexOf('/')?: 0) + 1, sticker.originalUri?.lastIndex?: 0))
        FileUtils.download(fragment.context, sticker.originalUri, "sticker${sticker.id}$fileName")?.also {
            val name = ThemeUtils.fileName(it)
            val uri = Uri.fromFile(it)
            VK.execute(VKPhotosUploadWallCommand(
                    uri, name, groupId = fragment.groupId, progressListener = UploadProgressListener(this)
            ), UploadCallback(this, it))
        }
    }

    class UploadProgressListener(private val outer: SendStickerTask)
        : VKApiProgressListener {

        override fun onProgress(done: Int, total: Int) {
            // Reports the share done so far; for example, 250 of 1000 gives 0.25.
            outer.callback?.a((done.toDouble() / total.toDouble()).toFloat())
        }

    }
}
