package app.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.kontakt.extensions.pickPhotoSize
import app.util.GlideHelper
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Post
import com.bumptech.glide.RequestManager

/**
 * Still preview of a gif document; the player is laid over it while the gif plays.
 */
class GifView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        AppCompatImageView(context, attrs, defStyleAttr) {

    fun bindGif(doc: Doc, glide: RequestManager, width: Int, actAsPhoto: Boolean) =
            bindGifWithSize(doc, glide, width, actAsPhoto, null)

    fun bindGifWithSize(doc: Doc, glide: RequestManager, width: Int, actAsPhoto: Boolean,
                        layoutSize: Post.KLayoutSize?) {
        val url = pickPhotoSize(width, doc.photo)?.src ?: doc.correctPhoto
        glide.load(url)
                .apply(GlideHelper.buildRequestOptions(context, actAsPhoto, layoutSize,
                        GlideHelper.getPhotoPlaceholderRadius(context)))
                .into(this)
    }
}
