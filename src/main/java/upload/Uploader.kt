package upload

import app.listeners.UploadResultListener
import java.io.File

/** Uploads a recorded file for the input, reporting to both listeners. */
interface Uploader {
    fun upload(file: File, selectedIndex: Int, resultListener: UploadResultListener, uploadListener: UploadListener)
}
