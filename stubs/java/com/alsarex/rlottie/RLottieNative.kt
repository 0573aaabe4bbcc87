// Stands in for com.alsarex.rlottie.RLottieNative, the loader of the app maker's native animation
// renderer. There is no native code here: the stand-in is always "loaded" and never fails, and
// its drawables show no animation (see RLottieDrawable).
package com.alsarex.rlottie

object RLottieNative {
    /** Always true: the stand-in needs no native library. */
    val isLoaded: Boolean = true

    /** Takes the handler for a failed load; nothing fails to load here, so it is never called. */
    fun setLoadErrorHandler(handler: (Throwable) -> Unit) {
    }
}
