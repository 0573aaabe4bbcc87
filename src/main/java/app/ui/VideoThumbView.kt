package app.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.util.GlideHelper
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Video
import com.bumptech.glide.RequestManager
import ui.callback.VideoListener
import java.lang.ref.WeakReference

/**
 * Cover of a video attachment; a tap hands the video to the listener.
 */
class VideoThumbView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        AppCompatImageView(context, attrs, defStyleAttr) {

    fun bindVideo(video: Video, glide: RequestManager, actAsPhoto: Boolean, layoutSize: Post.KLayoutSize? = null,
                  radius: Float = GlideHelper.getPhotosPlaceholderRadius(context),
                  listener: WeakReference<VideoListener>?) {
        val url = when {
            !video.photo_800.isNullOrEmpty() -> video.photo_800
            !video.photo_640.isNullOrEmpty() -> video.photo_640
            !video.photo_320.isNullOrEmpty() -> video.photo_320
            else -> video.photo_130
        }
        glide.load(url)
                .apply(GlideHelper.buildRequestOptions(context, actAsPhoto, layoutSize, radius))
                .into(this)
        setOnClickListener { listener?.get()?.onVideoClick(it, video) }
    }
}
