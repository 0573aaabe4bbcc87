/*
 * Contract for starting photo or video uploads, cancelling them, and registering RetryCallback
 * listeners for Story results.
 */
package app.util

import android.net.Uri
import com.alsarex.kontakt.model.Story
import ui.callback.RetryCallback

interface UploadController {

    fun startUploadingPhoto(photoUri: Uri)

    fun startUploadingVideo(videoUri: Uri)

    fun cancelUploading()

    fun addListener(callback: RetryCallback<Story>)

    fun removeAllListeners()
}
