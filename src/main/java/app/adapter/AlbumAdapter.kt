/*
 * Shows albums in a RecyclerView list, each row with a title, description, item count and a
 * rounded, center-cropped thumbnail loaded through Glide. Positions inside items get view type 201
 * and are inflated and bound here, while any other position or type falls through to
 * CommonAdapter. The click listener is held through a WeakReference and handed to each holder at
 * bind time, so a row calls it only while its target is still reachable. Rows already on screen
 * keep the listener they were bound with until they are bound again.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.util.GlideHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonAdapter
import com.alsarex.kontakt.model.Album
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import java.lang.ref.WeakReference

class AlbumAdapter(glide: RequestManager) : CommonAdapter<Album>(glide) {
    private var albumClickListener: WeakReference<AlbumClickListener>? = null

    fun setClickListener(clickListener: WeakReference<AlbumClickListener>?) {
        this.albumClickListener = clickListener
    }

    override fun getItemViewType(position: Int): Int {
        // Positions at or past items.size are rows the base class adds beyond the data, so they
        // keep the base type.
        if (position >= items.size) {
            return super.getItemViewType(position)
        }

        // 201: album row
        return 201
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is AlbumViewHolder -> holder.bind(items[position] as Album, this.albumClickListener)
            else -> super.onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 201) {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.album_list_item, parent, false)
            AlbumViewHolder(view, glide)
        } else {
            super.onCreateViewHolder(parent, viewType)
        }
    }

    interface AlbumClickListener {
        fun onAlbumClicked(album: Album, view: View)
    }

    class AlbumViewHolder(v: View, private val glide: RequestManager) : RecyclerView.ViewHolder(v) {
        private val rootView: View = v
        private val titleView: TextView = rootView.findViewById(R.id.title)
        private val subtitleView: TextView = rootView.findViewById(R.id.subtitle)
        private val counterView: TextView = rootView.findViewById(R.id.counter)
        private val photoView: ImageView = rootView.findViewById(R.id.photo)

        private fun onItemClick(albumClickListener: WeakReference<AlbumClickListener>?, album: Album, view: View) {
            albumClickListener?.get()?.onAlbumClicked(album, view)
        }

        fun bind(album: Album, clickListener: WeakReference<AlbumClickListener>?) {
            val url = album.thumb_src
            titleView.text = album.title
            // A null description becomes an empty string, so a recycled row never keeps the
            // previous album's text.
            subtitleView.text = album.description ?: ""
            // The count is padded with one space on each side, e.g. size 12 shows as " 12 ".
            counterView.text = " " + album.size + " "

            // two columns, with a 3:2 thumbnail
            val metrics = photoView.context.resources.displayMetrics
            // Three left_edge_margin widths come off the screen width before halving, e.g. 1080 px
            // wide with a 16 px margin gives 1032, so the view is 516 by 344 px.
            val width = metrics.widthPixels - photoView.context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) * 3
            val viewWidth = width / 2
            photoView.layoutParams = ConstraintLayout.LayoutParams(viewWidth, (viewWidth.toFloat() * 2f / 3f).toInt())
            val radius = GlideHelper.getPhotoPlaceholderRadius(titleView.context).toInt()

            val options = RequestOptions().transform(
                    CenterCrop(), RoundedCorners(radius))

            val finalOptions = options.placeholder(GlideHelper.getPlaceholderColor(rootView.context))
            // Loading into the same ImageView on each bind lets Glide replace the request left by
            // the row's previous album.
            glide.load(url)
                    .apply(finalOptions)
                    .into(photoView)

            // The lambda captures this bind's album, so a recycled row reports the album it
            // currently shows.
            rootView.setOnClickListener { view ->
                onItemClick(clickListener, album, view)
            }
        }
    }
}
