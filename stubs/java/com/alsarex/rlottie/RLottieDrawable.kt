// Stands in for com.alsarex.rlottie.RLottieDrawable, the app maker's animation drawable. This one
// is a plain empty drawable of the asked size: it draws nothing, does not read the file, and its
// playback and layer calls do nothing.
package com.alsarex.rlottie

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.View
import java.io.File

class RLottieDrawable(
    file: File,
    option1: Boolean,
    private val width: Int,
    private val height: Int,
    option2: Boolean,
    option3: Boolean,
    colors: IntArray?
) : Drawable() {

    override fun draw(canvas: Canvas) {
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    @Deprecated("Deprecated in Drawable")
    override fun getOpacity(): Int = PixelFormat.TRANSPARENT

    override fun getIntrinsicWidth(): Int = width

    override fun getIntrinsicHeight(): Int = height

    fun start() {
    }

    fun stop() {
    }

    fun setAutoRepeat(mode: Int) {
    }

    fun setProgress(progress: Float) {
    }

    fun setDecodingEnabled(enabled: Boolean) {
    }

    fun setParentView(view: View?) {
    }

    fun beginLayerChanges() {
    }

    fun setLayerProperty(layer: String, value: Int) {
    }

    fun commitLayerChanges() {
    }
}
