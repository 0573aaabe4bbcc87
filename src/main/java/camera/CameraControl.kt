/*
 * Declares the calls that configure and drive a camera: orientation, picture size, preview texture
 * and callback, format, starting the preview and release.
 */
package camera

import android.graphics.SurfaceTexture
import app.camera.CameraSize
import app.camera.FlashMode
import app.camera.LensFacing

interface CameraControl {
    fun setFrameListener(listener: LensFacing)
    fun setOrientation(orientationMetrics: Int)
    fun setFlashMode(listener: CameraSize)
    fun startPreview()
    fun setPreviewCallback(callback: (ByteArray) -> Unit)
    fun setPictureSize(size: CameraSize)
    fun setPreviewTexture(surface: SurfaceTexture)
    fun setFormat(cb: FlashMode)
    fun release()
}
