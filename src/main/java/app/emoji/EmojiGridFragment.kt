/*
 * Shows the current user's recently used emojis in a grid and passes a tapped emoji to the parent
 * EmojiPagerFragment through insertText. The list is reloaded from the default Realm when the view
 * is built, on resume, when the page becomes visible and when an UpdateRecentEmojiEvent arrives.
 * Each reload opens the Realm, reads the list for APIManager.getUserId(), closes the Realm and
 * redraws the whole grid. The parent is looked up in onCreate, onCreateView and onResume, and taps
 * are dropped while it is unknown.
 */
package app.emoji

import android.content.res.Resources
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.kontakt.extensions.getRecentEmojis
import app.kontakt.extensions.openDefaultRealm
import com.alsarex.kontakt.R
import com.alsarex.kontakt.events.UpdateRecentEmojiEvent
import com.vanniktech.emoji.EmojiTextView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EmojiGridFragment : Fragment() {

    private var emojiPagerFragment: EmojiPagerFragment? = null
    private var emojiListAdapter: EmojiListAdapter? = null

    companion object {
        /**
         * The column count is how many whole items fit across the screen width. For example, a
         * 1080-pixel width with 130-pixel items gives 8.3, which is truncated to 8.
         */
        fun computeColumnCount(resources: Resources): Int {
            return (resources.displayMetrics.widthPixels / resources.getDimension(R.dimen.emoji_grid_item_size)).toInt()
        }
    }

    private inner class EmojiListAdapter : RecyclerView.Adapter<EmojiListAdapter.EmojiViewHolder>() {
        /**
         * Each reload replaces this list wholesale. Setting it does not notify the RecyclerView,
         * so callers call notifyDataSetChanged afterwards.
         */
        var emojis: List<String> = listOf()

        override fun getItemCount(): Int {
            return emojis.size
        }

        override fun onBindViewHolder(viewHolder: EmojiViewHolder, position: Int) {
            viewHolder.bind(emojis[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder {
            return EmojiViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_emoji_view, parent, false))
        }

        inner class EmojiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * The root of the inflated item layout must itself be an EmojiTextView, or this cast
             * throws.
             */
            private val emojiView: EmojiTextView = itemView as EmojiTextView

            fun bind(emoji: String) {
                emojiView.text = emoji

                // The color comes from the mainTextColor attribute of the themed context set up in
                // onCreateView, falling back to grey_100. The TypedArray is recycled once it has
                // been read.
                val ta = emojiView.context.theme.obtainStyledAttributes(intArrayOf(R.attr.mainTextColor))
                val color = ta.getColor(0, ContextCompat.getColor(emojiView.context, R.color.grey_100))
                emojiView.setTextColor(color)
                ta.recycle()

                // The listener is set again on each bind, so a recycled holder sends the emoji it
                // now shows rather than the one it was first bound to.
                itemView.setOnClickListener { itemView -> onEmojiClick(emoji, itemView) }
            }

            private fun onEmojiClick(emoji: String, itemView: View) {
                emojiPagerFragment?.insertText(emoji)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Skips the reload until onCreateView has run, so visibility changes that come before the
        // view exists do nothing.
        if (isVisibleToUser && view != null) {
            val realm = openDefaultRealm()
            emojiListAdapter?.emojis = realm?.let { it.getRecentEmojis(APIManager.getUserId()) } ?: emptyList()
            if (!realm.isClosed) {
                realm.close()
            }
            emojiListAdapter?.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()
        val parent = parentFragment
        if (parent is EmojiPagerFragment) {
            emojiPagerFragment = parent
        }
        val realm = openDefaultRealm()
        emojiListAdapter?.emojis = realm?.let { it.getRecentEmojis(APIManager.getUserId()) } ?: emptyList()
        if (!realm.isClosed) {
            realm.close()
        }
        emojiListAdapter?.notifyDataSetChanged()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // The fragment is registered only between onStart and onStop, so refresh events are
        // handled only while it is started. Delivery is on the main thread because the handler
        // touches the grid.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val parent = parentFragment
        if (parent is EmojiPagerFragment) {
            emojiPagerFragment = parent
        }
        setHasOptionsMenu(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateRecentEmojis(event: UpdateRecentEmojiEvent) {
        val realm = openDefaultRealm()
        emojiListAdapter?.emojis = realm?.let { it.getRecentEmojis(APIManager.getUserId()) } ?: emptyList()
        if (!realm.isClosed) {
            realm.close()
        }
        emojiListAdapter?.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val parent = parentFragment
        if (parent is EmojiPagerFragment) {
            emojiPagerFragment = parent
        }
        // Wrapping the context in the emoji page style means items inflated from parent.context
        // resolve theme attributes such as mainTextColor through that style.
        val recyclerView = RecyclerView(ContextThemeWrapper(inflater.context, R.style.FlexInput_Emoji_Page))
        val columnCount = computeColumnCount(resources)
        recyclerView.layoutManager = GridLayoutManager(context, columnCount)
        val context = context
        if (context != null) {
            recyclerView.apply {
                layoutManager = GridLayoutManager(context, columnCount)
                adapter = EmojiListAdapter()
            }
        }
        // This adapter is the one kept in the field and attached last, so it is the one that later
        // reloads update.
        emojiListAdapter = EmojiListAdapter()
        recyclerView.adapter = emojiListAdapter
        val realm = openDefaultRealm()
        emojiListAdapter?.emojis = realm?.let { it.getRecentEmojis(APIManager.getUserId()) } ?: emptyList()
        if (!realm.isClosed) {
            realm.close()
        }
        emojiListAdapter?.notifyDataSetChanged()
        return recyclerView
    }
}
