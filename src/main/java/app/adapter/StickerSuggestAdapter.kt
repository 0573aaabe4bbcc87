/*
 * Shows a flat list of suggested stickers, each loaded into a StickerView from its image and
 * animation URLs at a fixed 110 by 80 dp, and reports taps through onStickerClick. The list
 * changes only through addStickers, which appends, and clearStickers, and each of them redraws the
 * whole list.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.util.AppUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.SuggestStickerInfo
import com.alsarex.kontakt.ui.view.StickerView
import com.bumptech.glide.RequestManager

class StickerSuggestAdapter(var glide: RequestManager) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val stickers = mutableListOf<SuggestStickerInfo>()
    /**
     * The click listener reads this property when the tap happens, so assigning a new callback
     * later also affects rows that are already bound.
     */
    var onStickerClick: ((SuggestStickerInfo) -> Unit)? = null

    /**
     * Inner so its click handler can reach the adapter's onStickerClick.
     */
    inner class StickerViewHolder(view: View, private val glide: RequestManager) : RecyclerView.ViewHolder(view) {
        private val stickerView = itemView.findViewById<StickerView>(R.id.sticker_view)

        fun bind(sticker: SuggestStickerInfo) {
            // The dp sizes are converted to pixels on every bind using the row's context.
            val msgPhotoHeight = AppUtils.dpToPx(itemView.context, 80f)
            val msgPhotoWidth = AppUtils.dpToPx(itemView.context, 110f)

            stickerView.load(sticker.imageUrl, sticker.animationUrl, msgPhotoWidth, msgPhotoHeight, glide)
            stickerView.setOnClickListener {
                onStickerClick?.invoke(sticker)
            }
        }
    }

    override fun getItemCount() = stickers.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever creates StickerViewHolder, so this check always passes.
        if(holder is StickerViewHolder) {
            val sticker = stickers[position]
            holder.bind(sticker)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        StickerViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.view_sticker_suggest_item,
                parent,
                false
            ),
            glide
        )

    /**
     * Appends without removing duplicates; to replace the suggestions, call clearStickers first.
     */
    fun addStickers(stickers: List<SuggestStickerInfo>) {
        this.stickers.addAll(stickers)
        notifyDataSetChanged()
    }

    fun clearStickers() {
        this.stickers.clear()
        notifyDataSetChanged()
    }
}
