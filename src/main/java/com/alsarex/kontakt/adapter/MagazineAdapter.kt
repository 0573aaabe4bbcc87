/*
 * Shows magazines as full-width cover banners on top of FeedPostAdapter's list and footer
 * handling; tapping a banner reports its magazine to a MagazineListener. Every position below
 * items.size gets TYPE_MAGAZINE and a MagazineViewHolder. The footer position and every other view
 * type are passed to the superclass for type, creation and binding. Both items and the glide
 * RequestManager come from the superclass.
 */
package com.alsarex.kontakt.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Magazine
import com.bumptech.glide.RequestManager
import ui.callback.MagazineListener

class MagazineAdapter(glide: RequestManager) : FeedPostAdapter<Magazine>(glide) {

    /**
     * Null until setListener is called, and while null, taps do nothing.
     */
    private var listener: MagazineListener? = null

    companion object {
        /**
         * onCreateViewHolder checks this before delegating, so it must not equal any view type the
         * superclass returns for the footer.
         */
        private const val TYPE_MAGAZINE = 10
    }

    fun setListener(listener: MagazineListener?) {
        this.listener = listener
    }

    override fun getItemViewType(position: Int): Int {
        if (position >= items.size) return super.getItemViewType(position)
        return TYPE_MAGAZINE
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Dispatches on the holder, not the position; a MagazineViewHolder only exists for
        // TYPE_MAGAZINE rows below items.size.
        if (holder is MagazineViewHolder) {
            holder.bind(items[position], listener)
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_MAGAZINE)
            return MagazineViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.magazine_item, parent, false),
                glide
            )
        else return super.onCreateViewHolder(parent, viewType)
    }

    public class MagazineViewHolder : RecyclerView.ViewHolder {
        private val layout: ConstraintLayout
        private val cover: ImageView
        private val name: TextView
        private val glide: RequestManager

        constructor(v: View, glide: RequestManager) : super(v) {
            this.glide = glide
            layout = v.findViewById(R.id.layout)
            cover = v.findViewById(R.id.cover)
            name = v.findViewById(R.id.name)
        }

        public fun bind(magazine: Magazine, listener: MagazineListener?) {
            // The listener is captured at bind time; setListener reaches a row only once it is
            // bound again.
            layout.setOnClickListener { view -> onItemClick(listener, magazine, view) }
            // The cover is as wide as the screen and its height keeps a 960:180 ratio in integer
            // math. For example, a 1080 px screen gives 1080*180/960 = 202 px.
            val screenWidth = cover.context.resources.displayMetrics.widthPixels
            // magazine.color must be a string Color.parseColor accepts, or this throws
            // IllegalArgumentException. The color fills the cover's background behind the image.
            cover.setBackgroundColor(Color.parseColor(magazine.color))
            glide
                .load(magazine.cover)
                .into(cover)
            // New ConstraintLayout params replace the inflated ones on every bind.
            cover.setLayoutParams(
                ConstraintLayout.LayoutParams(
                    screenWidth,
                    (screenWidth * 180 / 960)
                )
            )
            name.text = magazine.name
        }

        private fun onItemClick(listener: MagazineListener?, magazine: Magazine, view: View) {
            listener?.onMagazineClick(magazine)
        }

    }
}
