/*
 * Declares start, stop and pause callbacks, plus receiving camera capabilities.
 */
package camera

interface CameraPreviewListener {
    fun start()
    fun stop()
    fun pause()
    fun setCameraInfo(cameraInfo: CameraCapabilities)
}
