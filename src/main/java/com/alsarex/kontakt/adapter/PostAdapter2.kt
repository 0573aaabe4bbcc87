/*
 * Shows posts in a RecyclerView using the base feed adapter's post holder. Before each bind, it
 * copies the adapter's current layout sizes, display settings and listener references into the
 * holder, so changes to these fields only reach a row when that row is next bound. Positions past
 * the post list are handled by the base class.
 */
package com.alsarex.kontakt.adapter

import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.model.Post
import com.bumptech.glide.RequestManager
import ui.callback.AttachmentListener
import ui.callback.VideoListener
import java.lang.ref.WeakReference

class PostAdapter2(glide: RequestManager) : FeedPostAdapter<Post?>(glide) {
    var screenWidth: Int = 100
    var screenHeight: Int = 100
    var horizontalMargin: Int = 32
    var screenPadding: Int = 100
    var commentsHorizontalMargin: Int = 32
    private var title: String? = ""
    private var maxLines: Int = 0
    private var expanded: Boolean = false
    /**
     * Held weakly, so the adapter does not keep the listener alive; once the listener is
     * collected, get() returns null for the holder.
     */
    var clickListener: WeakReference<PhotosAdapter.OnPhotoClickListener>? = null
    var menuListener: WeakReference<VideoListener>? = null
    var callback: WeakReference<AttachmentListener>? = null


    override fun getItemViewType(position: Int): Int {
        // With 5 posts, positions 0 to 4 are type 0 and position 5 or later goes to the base
        // class.
        return if (position >= this.items.size) {
            super.getItemViewType(position)
        } else {
            0 // post item
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FeedPostAdapter.PostHolder) {
            holder.setLayoutWidth(this.screenWidth)
            holder.setScreenHeight(this.screenHeight)
            holder.setHorizontalMargin(this.horizontalMargin)
            holder.setCommentsLayoutWidth(this.screenPadding)
            holder.setCommentsHorizontalMargin(this.commentsHorizontalMargin)
            // The list allows null entries, but the !! here throws if a post slot at a bound
            // position holds null.
            holder.bindPost(
                this.items[position]!!,
                true,
                false,
                this.expanded,
                this.maxLines,
                this.clickListener,
                this.menuListener,
                this.callback
            )
        } else {
            super.onBindViewHolder(holder, position)
        }
    }
}
