/*
 * Builds Glide request options for post photos, thumbnails and avatars. getCornerRadii returns
 * corner radii in the order left-top, right-top, right-bottom, left-bottom, and they feed
 * RoundedCornersTransform. getSizeMultiplier derives the downscale factor from the layout width.
 * The RequestManager stored with setThumbnailGlide is shared state: withThumbnail adds a cheap
 * preview only once it has been set, and otherwise returns the request unchanged.
 */
package app.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Post

object GlideHelper {
    /**
     * Null until setThumbnailGlide is called, and while it is null withThumbnail adds nothing.
     */
    private var thumbnailGlideForThumbnails: com.bumptech.glide.RequestManager? = null

    /**
     * Without a layout size every corner gets 15 regardless of radius. With one, only the flagged
     * corners get radius and the others stay 0.
     */
    private fun getCornerRadii(size: Post.KLayoutSize?, radius: Float): FloatArray {
        val result = floatArrayOf(0f, 0f, 0f, 0f)

        if (size == null) {
            for (i in 0..3) {
                result[i] = 15f
            }
        } else {
            if (size.leftTopCorner) {
                result[0] = radius
            }
            if (size.rightTopCorner) {
                result[1] = radius
            }
            if (size.rightBottomCorner) {
                result[2] = radius
            }
            if (size.leftBottomCorner) {
                result[3] = radius
            }
        }

        return result
    }

    /**
     * Returns 11 when one dp converts to 2 pixels, otherwise the photo_placeholder_corner_radius
     * dimension.
     */
    fun getPhotoPlaceholderRadius(context: Context): Float {
        val scale = AppUtils.dpIntToPx(context, 1)
        if (scale == 2) {
            return 11f
        } else {
            return context.resources.getDimension(R.dimen.photo_placeholder_corner_radius)
        }
    }

    fun getPhotosPlaceholderRadius(context: Context): Float {
        return context.resources.getDimension(R.dimen.photos_placeholder_corner_radius)
    }

    fun getThumbnailGlide(): com.bumptech.glide.RequestManager? {
        return thumbnailGlideForThumbnails
    }

    /**
     * Returns the resource id that the theme's placeholderColor attribute points to, not a
     * resolved color, and falls back to grey_300. The typed array is recycled before returning.
     */
    fun getPlaceholderColor(context: Context): Int {
        val attrs = intArrayOf(R.attr.placeholderColor)
        val ta = context.theme.obtainStyledAttributes(attrs)

        val color = ta.getResourceId(0, R.color.grey_300)
        ta.recycle()

        return color
    }

    /**
     * Returns request options for glide to load a photo.
     * @param context context used to resolve the placeholder
     * @param actAsPhoto if true, rounded corners and the photo placeholder drawable are applied,
     * otherwise a center crop with the theme's placeholder color
     * @param layoutSize gives the size multiplier and the rounded corners; if null, every corner is rounded
     */
    fun buildRequestOptions(context: Context, actAsPhoto: Boolean, layoutSize: Post.KLayoutSize?,
                            radiusBase: Float): com.bumptech.glide.request.RequestOptions {
        // A null layout size gives width 0 and so a multiplier of 1.
        val options = com.bumptech.glide.request.RequestOptions().sizeMultiplier(getSizeMultiplier(layoutSize?.width ?: 0))

        // Photos get the rounded-corner transform after the center crop plus the photo_placeholder
        // drawable, while other images get only the crop and the theme color placeholder.
        if (actAsPhoto) {
            val corners = getCornerRadii(layoutSize, radiusBase)

            return options.transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), RoundedCornersTransform(corners[0],
                    corners[1], corners[2], corners[3]))
                    .placeholder(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.photo_placeholder))
        } else {
            return options.transform(com.bumptech.glide.load.resource.bitmap.CenterCrop())
                    .placeholder(getPlaceholderColor(context))
        }
    }

    /**
     * Wider layouts load at a smaller fraction, e.g. width 650 gives 0.9, 850 gives 0.7, and 900
     * or more gives 0.5.
     */
    fun getSizeMultiplier(width: Int): Float {
        return when {
            width < 600 -> 1f
            width < 700 -> 0.9f
            width < 800 -> 0.8f
            width < 900 -> 0.7f
            else -> 0.5f
        }
    }

    /**
     * Adds a thumbnail loaded from [url] to [glide] if a thumbnail glide was set with [setThumbnailGlide].
     * @param [actAsPhoto] if true, rounded corners are applied besides the center crop, otherwise only the center crop.
     */
    fun withThumbnail(context: Context, glide: com.bumptech.glide.RequestBuilder<Drawable>, url: String?, actAsPhoto: Boolean = false,
                      layoutSize: Post.KLayoutSize? = null): com.bumptech.glide.RequestBuilder<Drawable> {
        val glideForThumbnails = thumbnailGlideForThumbnails
        if (glideForThumbnails != null) {
            // The preview skips the memory and disk caches, decodes as RGB_565 and loads at 30%
            // size to stay cheap.
            var options = glideForThumbnails.load(url)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                    .sizeMultiplier(0.3f)

            options = if (actAsPhoto) {
                // Thumbnail corners use the photo placeholder radius, not a caller-supplied base.
                val corners = getCornerRadii(layoutSize, getPhotoPlaceholderRadius(context))

                options.transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), RoundedCornersTransform(corners[0],
                        corners[1], corners[2], corners[3]))
            } else {
                options.transform(com.bumptech.glide.load.resource.bitmap.CenterCrop())
            }

            return glide.thumbnail(options)
        }
        return glide
    }

    /**
     * Passing null turns thumbnails off.
     */
    fun setThumbnailGlide(glide: com.bumptech.glide.RequestManager?) {
        thumbnailGlideForThumbnails = glide
    }

    fun loadAvatar(context: Context, glide: com.bumptech.glide.RequestManager, url: String?, avatarIV: ImageView) {
        // Throws if the drawable can't be resolved.
        val avatarError = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, R.drawable.ic_account_circle_black_24dp)!!

        val wrappedDrawable = androidx.core.graphics.drawable.DrawableCompat.wrap(avatarError)
        androidx.core.graphics.drawable.DrawableCompat.setTint(wrappedDrawable, androidx.core.content.ContextCompat.getColor(context, R.color.avatar_background))

        var request = glide.load(url)

        request = request.placeholder(avatarError)

        // Scales to 80%, fits and then crops to a circle, and starts loading into avatarIV.
        request.sizeMultiplier(0.8f)
                .transform(com.bumptech.glide.load.resource.bitmap.FitCenter(), com.bumptech.glide.load.resource.bitmap.CircleCrop())
                .into(avatarIV)
    }
}
