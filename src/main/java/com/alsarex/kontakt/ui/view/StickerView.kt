/*
 * Shows a sticker, a KSticker or a photo in one RLottieImageView, and sizes the view before
 * loading. bindPhoto and bindSticker work out a width and height that fit the screen below the
 * status and action bars. All three bind methods then call load, which sends a non-empty animation
 * URL to the Lottie view and everything else to Glide. load also sets hasAnimation, which
 * startAnimation and stopAnimation check before touching the player.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import app.kontakt.extensions.*
import app.ui.SpinnerDrawable
import app.util.AppUtils
import app.util.DisplayUtils
import app.util.GlideHelper
import app.util.PrefsHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Image
import com.alsarex.kontakt.model.KSticker
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Sticker
import com.alsarex.kontakt.presentation.ui.view.RLottieImageView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

class StickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        FrameLayout(context, attrs) {

    /**
     * The value 100 marks the width as not yet computed. bindPhoto and bindSticker replace it on
     * first use with the screen width minus both edge margins, and a caller-set value other than
     * 100 is kept.
     */
    var layoutWidth = 100
    var horizontalMargin = 32

    init {
        LayoutInflater.from(context).inflate(R.layout.sticker_view_layout, this, true)
    }

    /**
     * Returning false lets the framework skip an offscreen layer when the view is drawn with
     * alpha.
     */
    override fun hasOverlappingRendering(): Boolean = false

    private val animationView: RLottieImageView = findViewById(R.id.animationView)

    var hasAnimation = false
        private set

    private companion object

    fun bindKSticker(
            kSticker: KSticker,
            width: Int,
            height: Int,
            glide: RequestManager,
            autoPlay: Boolean?,
            loop: Boolean?
    ) {
        // Null URIs become empty strings, so a KSticker without an animationUrl takes the Glide
        // path with preview false.
        load(
                kSticker.originalUri ?: "",
                kSticker.animationUrl ?: "",
                width,
                height,
                glide,
                false,
                autoPlay,
                loop
        )
    }

    fun bindPhoto(photo: Photo, glide: RequestManager) {
        val displayMetrics = resources.displayMetrics
        // minus collects the vertical space the photo must leave free: both edge margins, the
        // status bar and two action-bar measures.
        var minus = resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                resources.getDimensionPixelSize(R.dimen.right_edge_margin)

        if (layoutWidth == 100) {
            horizontalMargin = resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                    resources.getDimensionPixelSize(R.dimen.right_edge_margin)
            layoutWidth = displayMetrics.widthPixels - horizontalMargin
        }

        minus += DisplayUtils.getStatusBarHeight(context)
        minus += context.getActionBarSize()
        minus += DisplayUtils.getActionBarHeight(context)

        var height = displayMetrics.heightPixels - minus

        val ratio = photo.getPhotoAspectRatio()

        var width = layoutWidth
        // minHeight is the height at full layoutWidth for this width-to-height ratio. For example,
        // layoutWidth 1000 and ratio 2.0 give 500.
        val minHeight = (layoutWidth * (1 / ratio)).toInt()

        // The size is picked for the full layoutWidth, before any shrinking below.
        val size = pickPhotoSize(width, photo.src)

        // The width shrinks only when the available height is positive but below minHeight. With
        // 400 px available and ratio 2.0, the width becomes 800. With 1200 px, or a non-positive
        // height, the height becomes 500 and the width stays 1000.
        if (height in 1..(minHeight - 1)) {
            width = (height * ratio).toInt()
        } else {
            height = minHeight
        }

        load(size?.src ?: "", "", width, height, glide, true, null, null)
    }

    fun bindSticker(sticker: Sticker, glide: RequestManager) {
        // Uses the last entry of imagesWithBackground; an empty list makes last() throw
        // NoSuchElementException.
        val image = sticker.imagesWithBackground.last()
        val url = image.url

        val displayMetrics = resources.displayMetrics
        var minus = resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                resources.getDimensionPixelSize(R.dimen.right_edge_margin)

        if (layoutWidth == 100) {
            horizontalMargin = resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                    resources.getDimensionPixelSize(R.dimen.right_edge_margin)
            layoutWidth = displayMetrics.widthPixels - horizontalMargin
        }

        minus += DisplayUtils.getStatusBarHeight(context)
        minus += context.getActionBarSize()
        minus += DisplayUtils.getActionBarHeight(context)

        var height = displayMetrics.heightPixels - minus

        // The width is capped by the sticker_width dimension as well as by the layout width.
        var width = minOf(layoutWidth, context.resources.getDimension(R.dimen.sticker_width).toInt())
        // Integer arithmetic scales the image height to this width: a 512x512 image at width 300
        // gives 300. If only 250 px are available, the width becomes 512*250/512 = 250.
        val minHeight = image.height * width / image.width

        if (height in 1..(minHeight - 1)) {
            width = image.width * height / image.height
        } else {
            height = minHeight
        }

        load(url, sticker.animationUrl, width, height, glide, false, null, null)
    }

    fun load(
            imageUrl: String,
            animationUrl: String,
            width: Int,
            height: Int,
            glide: RequestManager,
            preview: Boolean = false,
            autoPlay: Boolean? = null,
            loop: Boolean? = null
    ) {
        // Set before loading, so startAnimation and stopAnimation do nothing for static images.
        hasAnimation = animationUrl.isNotEmpty()

        if (hasAnimation) {
            animationView.fromUrl(resolveAnimationUrl(animationUrl), AppUtils.createHttpBuilder(5), width, height) {
                // Runs inside the callback given to fromUrl. A null loop or autoPlay falls back to
                // the scoped preferences, which default to true.
                animationView.autoRepeat = loop ?: PrefsHelper.getScopedBoolean(
                        context,
                        "loop_animated_stickers",
                        true
                )

                if (autoPlay ?: PrefsHelper.getScopedBoolean(
                                context,
                                "autoplay_animated_stickers",
                                true
                        )
                ) {
                    startAnimation()
                } else {
                    stopAnimation()
                }
            }
        } else {
            var builder = glide.load(resolveImageUrl(imageUrl, hasAnimation))

            // Preview loads from bindPhoto get rounded corners matching the photo placeholder
            // radius, and a spinner shows until the image arrives.
            if (preview)
                builder =
                        builder.transform(RoundedCorners(GlideHelper.getPhotoPlaceholderRadius(context).toInt()))

            builder.placeholder(SpinnerDrawable(context)).into(animationView)
        }

        // The view's own params exist only once it has a parent, hence the safe call. The child
        // got its params when it was inflated into this FrameLayout, so they are read directly.
        getLayoutParams()?.apply {
            this.width = width
            this.height = height
        }

        animationView.layoutParams.width = width
        animationView.layoutParams.height = height
    }

    // The night theme variant of an animation lives next to it with a "b" suffix
    private fun resolveAnimationUrl(url: String) =
            if (context.isNightTheme()) url.substring(0, url.indexOf(".json")) + "b.json" else url

    private fun resolveImageUrl(url: String, preview: Boolean) =
            if (!preview || !url.contains("vk.com/")) url else if (context.isNightTheme()) "${url}b" else url

    fun startAnimation() {
        if (hasAnimation) animationView.play()
    }

    fun stopAnimation() {
        if (hasAnimation) animationView.pause()
    }

}
