/*
 * Reports an upload's per-attachment and overall progress, then its success or failure.
 */
package upload

import com.quavito.flexinput.model.Attachment

interface UploadListener {
    fun onAttachmentProgress(attachment: Attachment<*>, progress: Float)
    fun onSuccess()
    fun onProgress(progress: Float)
    fun onError()
}
