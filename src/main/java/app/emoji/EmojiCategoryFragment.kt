/*
 * Shows the emojis of one category in a grid. Each tap passes the emoji string to a parent
 * fragment that implements TextListener.
 */
package app.emoji

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import callbacks.TextListener
import com.alsarex.kontakt.R
import com.quavito.flexinput.model.EmojiCategory
import com.vanniktech.emoji.EmojiTextView

class EmojiCategoryFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no arguments or no category, the grid is empty.
        val emojis = arguments?.getParcelable<EmojiCategory>("emoji_categories")?.emojis ?: emptyList()
        val recyclerView = RecyclerView(inflater.context, null, R.style.FlexInput_Emoji_Page)
        // The span count is the screen width divided by the item size, truncated. For example,
        // 1080px / 120px gives 9. GridLayoutManager rejects a count below 1, so an item wider than
        // the screen would fail here.
        recyclerView.layoutManager = GridLayoutManager(context, (resources.displayMetrics.widthPixels / resources.getDimension(R.dimen.emoji_grid_item_size)).toInt())
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount(): Int = emojis.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                // Each cell is the inflated item_emoji_view; onBindViewHolder casts its root to
                // EmojiTextView.
                return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_emoji_view, parent, false)) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val emoji = emojis[position]
                (holder.itemView as EmojiTextView).text = emoji
                // When the parent fragment is not a TextListener, the tap is ignored.
                holder.itemView.setOnClickListener { (parentFragment as? TextListener)?.insertText(emoji) }
            }
        }
        return recyclerView
    }
}
