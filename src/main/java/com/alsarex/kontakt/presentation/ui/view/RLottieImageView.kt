/*
 * Shows an RLottie animation loaded from a URL inside an image view and keeps it in step with
 * window attachment. fromUrl clears the current animation, then either builds the drawable at once
 * from a cached file or downloads the file on an IO coroutine, saves and marks it, and builds it
 * on the main thread. play and pause record the wish to play and act on the drawable only while
 * attached. Setting any other image releases the animation.
 */
package com.alsarex.kontakt.presentation.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import cache.LottieCache
import com.alsarex.rlottie.RLottieDrawable
import com.alsarex.rlottie.RLottieNative
import java.io.BufferedInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class RLottieImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    fun interface LoadListener {
        fun onLoaded()
    }

    var animatedDrawable: RLottieDrawable? = null
        private set
    /**
     * Kept here as well as on the drawable, so setAnimation can apply it to a drawable created
     * later, with true passed as 1 and false as 0.
     */
    var autoRepeat: Boolean = false
        set(value) {
            field = value
            animatedDrawable?.setAutoRepeat(if (value) 1 else 0)
        }
    private val imageLoader = LottieCache(getContext())
    /**
     * Layer properties applied in one begin/commit batch to each drawable passed to setAnimation,
     * and null means none.
     */
    private var pendingParams: HashMap<String, Int>? = null
    private var attached = false
    /**
     * The requested play state, kept apart from attached so that a play call made while detached
     * takes effect on the next attach.
     */
    private var playing = false
    private var loadJob: Job? = null

    private fun setAnimation(rLottieDrawable: RLottieDrawable) {
        animatedDrawable = rLottieDrawable
        rLottieDrawable.setAutoRepeat(if (autoRepeat) 1 else 0)
        pendingParams?.let { params ->
            rLottieDrawable.beginLayerChanges()
            for (entry in params.entries) {
                rLottieDrawable.setLayerProperty(entry.key, entry.value)
            }
            rLottieDrawable.commitLayerChanges()
        }
        rLottieDrawable.setDecodingEnabled(true)
        rLottieDrawable.setParentView(this)
        // Called last, and because the drawable is an RLottieDrawable, the override does not
        // release it.
        setImageDrawable(rLottieDrawable)
    }

    private fun loadAnimation(url: String, width: Int, height: Int, listener: LoadListener) {
        if (!RLottieNative.isLoaded) {
            return
        }
        val file = imageLoader.fileFor(url)
        // A cache miss at this point shows an empty image and skips the listener.
        if (file == null) {
            setImageDrawable(null)
        } else {
            setAnimation(RLottieDrawable(file, true, width, height, false, false, null))
            listener.onLoaded()
        }
    }

    fun clear() {
        animatedDrawable?.stop()
        animatedDrawable?.setParentView(null)
        animatedDrawable = null
        setImageDrawable(null)
    }

    fun fromUrl(url: String?, client: OkHttpClient.Builder, width: Int, height: Int, listener: LoadListener) {
        if (!RLottieNative.isLoaded) return
        if (url.isNullOrEmpty()) {
            return
        }

        clear()
        loadJob?.cancel()
        if (imageLoader.isCached(url)) {
            loadAnimation(url, width, height, listener)
            return
        }

        loadJob?.cancel()
        // A new scope is created for each download, and the job is cancelled by the next fromUrl
        // and by detaching from the window.
        loadJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder().url(url).build()
                val response = client.build().newCall(request).execute()
                // A non-success status closes the response and ends without building anything, so
                // the listener is not called.
                if (!response.isSuccessful) {
                    response.close()
                    return@launch
                }

                val inputStream = BufferedInputStream(response.body!!.byteStream())
                inputStream.use { imageLoader.save(url, it) }

                // Reached only after save returns, so a save that throws is not marked as cached.
                imageLoader.markCached(url)
            } catch (e: Exception) {
                // Загрузка не удалась: анимацию не показываем
                return@launch
            }

            withContext(Dispatchers.Main) {
                loadAnimation(url, width, height, listener)
            }
        }
    }

    fun play() {
        val drawable = animatedDrawable ?: return
        playing = true
        if (attached) drawable.start()
    }

    fun pause() {
        val drawable = animatedDrawable ?: return
        playing = false
        if (attached) drawable.stop()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        val drawable = animatedDrawable
        if (drawable != null) {
            // On attach the drawable gets this view as its callback, and it restarts only if play
            // was requested.
            drawable.setCallback(this)
            if (playing) {
                drawable.setParentView(this)
                drawable.start()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attached = false
        // Cancelling here stops a download that finishes after detach from building the animation.
        loadJob?.cancel()
    }

    override fun setImageBitmap(bitmap: Bitmap?) {
        super.setImageBitmap(bitmap)
        releaseDrawable()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        if (drawable !is RLottieDrawable) {
            releaseDrawable()
        }
    }

    override fun setImageResource(id: Int) {
        super.setImageResource(id)
        releaseDrawable()
    }

    private fun releaseDrawable() {
        animatedDrawable?.stop()
        animatedDrawable?.setParentView(null)
        animatedDrawable = null
    }

    fun setProgress(value: Float) {
        animatedDrawable?.setProgress(value)
    }
}
