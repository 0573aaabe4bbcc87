/*
 * Renders one album as a clickable card showing a cover image, the album title and a photo count
 * with a plural word form. The layout is inflated and the child views are looked up once in init.
 * bind then fills them for a given album, so it must run after construction and can run again to
 * reuse the card. A tap opens the album details for that album's owner.
 */
package app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Album
import com.bumptech.glide.RequestManager
import app.kontakt.extensions.openAlbumDetails
import app.kontakt.extensions.pickPhotoSize
import app.kontakt.extensions.pluralize

class AlbumCardView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : androidx.constraintlayout.widget.ConstraintLayout(context, attrs, defStyleAttr) {

    private val coverView: ImageView
    private val nameView: TextView
    private val detailView: TextView
    /**
     * Pixel width used both to size the cover and to request the image. bind treats the value 100
     * as not yet set and replaces it on the first call.
     */
    var layoutWidth = 100

    init {
        View.inflate(context, R.layout.view_post_album, this)
        coverView = findViewById(R.id.albumCoverView)
        nameView = findViewById(R.id.albumName)
        detailView = findViewById(R.id.albumDetail)
    }

    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    private fun openAlbum(album: Album, anchor: View) {
        openAlbumDetails(anchor.context, album, album.owner_id)
    }

    fun bind(album: Album, glide: RequestManager) {
        // Example: with a 1080px screen and 16px edge margins on each side, the width becomes 1080
        // - 32 = 1048, and the cover is laid out at 1048 by 524. Any other value a caller assigns
        // is kept as is.
        if (layoutWidth == 100) {
            var width = resources.displayMetrics.widthPixels
            width -= resources.getDimensionPixelSize(R.dimen.left_edge_margin) + resources.getDimensionPixelSize(R.dimen.right_edge_margin)
            layoutWidth = width
        }
        // pickPhotoSize gets the target width together with the thumbnail source, which is null
        // when the album has no thumb.
        glide.load(pickPhotoSize(layoutWidth, album.thumb?.src))
                .into(coverView)
        // New layout params are set on every bind, which keeps the cover at a 2:1 width-to-height
        // ratio.
        coverView.layoutParams = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams(layoutWidth, layoutWidth / 2)
        nameView.text = album.title
        // Prints the number followed by the word form that pluralize picks from the number_photos
        // array.
        detailView.text = album.size.toString() + " " + album.size.pluralize(context.resources.getStringArray(R.array.number_photos))
        isClickable = true
        isFocusable = true
        setOnClickListener { view -> openAlbum(album, view) }
    }
}
