/*
 * Turns the VK SDK's progress counts into a fraction for the optional listener; 512 of 2048 gives
 * 0.25.
 */
package app.chat

import app.listeners.UploadResultListener
import com.vk.api.sdk.VKApiProgressListener

class UploadProgressListener(
    private val listener: UploadResultListener?
) : VKApiProgressListener {

    override fun onProgress(progress: Int, length: Int) {
        // Both values are converted to Float first so the division does not truncate to 0 the way
        // integer division would.
        val ratio = progress.toFloat() / length.toFloat()
        listener?.onProgress(ratio)
    }
}
