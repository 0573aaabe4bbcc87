/*
 * Declares what a camera reports: its id, preview and picture sizes, and getFormats.
 */
package camera

import app.camera.CameraSize
import app.camera.FlashMode

interface CameraCapabilities {
    fun getCameraId(): Int
    fun getPreviewSizes(): Array<CameraSize?>
    fun getPictureSizes(): Array<CameraSize?>
    fun getFormats(): Array<FlashMode?>?
}
