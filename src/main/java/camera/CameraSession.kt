/*
 * Combines camera control and preview callbacks, and may expose a CameraHandler.
 */
package camera

interface CameraSession : CameraControl, CameraPreviewListener {
    fun getCameraHandler(): CameraHandler?
}
