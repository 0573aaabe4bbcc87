/*
 * Shows a mixed list in a RecyclerView: Conversation items get a search-result row, every other
 * item gets a dialog row with a checkbox, and positions past the item list are left to
 * FeedPostAdapter. onBindViewHolder picks the bind call from the item type and the holder type
 * together. It passes along the state the adapter holds: the current user, the typing and draft
 * maps, the weak listener, checkbox visibility and the peers that count as checked. The setters
 * only store values; setCheckboxVisible is the one that also redraws, so the others take effect
 * when rows are next bound.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedPostAdapter
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.DialogViewWithCheckbox
import com.alsarex.kontakt.ui.view.SearchConversationView
import com.bumptech.glide.RequestManager
import ui.callback.MessageListener
import java.lang.ref.WeakReference

/**
 * Items are typed Any, so each row's kind is found with runtime is-checks in getItemViewType and
 * onBindViewHolder.
 */
open class ConversationAdapter2(glide: RequestManager) : FeedPostAdapter<Any>(glide) {

    /**
     * Only the reference is fixed from outside; the map contents passed to conversation rows show
     * up only when those rows are next bound.
     */
    var typingMap: HashMap<Long, String> = HashMap()
        private set
    var drafts: HashMap<Long, String> = HashMap()

    /**
     * Held weakly; once get() returns null, every click handler below does nothing.
     */
    private var listener: WeakReference<MessageListener>? = null
    private var currentUser: User? = null
    private var checkboxVisible = false
    /**
     * Peers whose rows show as checked: conversation rows match by Peer equality, message rows by
     * peerId.
     */
    var peers = ArrayList<Conversation.Peer>()
        private set

    fun setMessageListener(listener: WeakReference<MessageListener>?) {
        this.listener = listener
    }

    fun setCurrentUser(currentUser: User?) {
        this.currentUser = currentUser
    }

    fun setCheckboxVisible(visible: Boolean) {
        checkboxVisible = visible
        // Every row rebinds, so each holder gets the new visibility at once rather than only when
        // it is next bound.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // Positions at or past items.size are extra rows owned by the base adapter, such as a
        // footer; indexing items there would be out of range.
        return if (position >= items.size) {
            super.getItemViewType(position)
        } else when (items[position]) {
            is Conversation -> 1223
            else -> 1100
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (position >= items.size) {
            super.onBindViewHolder(viewHolder, position)
            return
        }
        // The branch depends on both the item and the holder type; a pair that matches none, such
        // as a Message in a search holder, falls back to the base adapter.
        val item = items[position]
        if (item is Conversation && viewHolder is SearchViewHolder) {
            viewHolder.bind(item, listener)
        } else if (item is ConversationWithLastMessage && viewHolder is DialogViewHolder) {
            // Conversation rows show typing and draft text from the shared maps and are checked
            // when their peer is in peers.
            viewHolder.bindConversationWithDrafts(
                conversation = item,
                currentUser = currentUser,
                typingMap,
                drafts,
                listener = listener,
                checkboxVisible = checkboxVisible,
                checked = peers.contains(item.conversation?.peer)
            )
        } else if (item is Message && viewHolder is DialogViewHolder) {
            // Messages compare peerIds, so a message is checked when any selected peer has the
            // same id, even if the Peer objects differ.
            viewHolder.bindMessage(
                message = item,
                currentUser = currentUser,
                listener = listener,
                checkboxVisible = checkboxVisible,
                checked = peers.map { it.peerId }.contains(item.peerId),
                glide = glide
            )
        } else if (item is ConversationWithLastMessage && viewHolder is DialogViewHolder) {
            viewHolder.bindConversation(
                conversation = item,
                currentUser = currentUser,
                listener = listener,
                checkboxVisible = checkboxVisible,
                checked = peers.contains(item.conversation?.peer),
                glide = glide
            )
        } else {
            super.onBindViewHolder(viewHolder, position)
        }
    }

    /**
     * View types match getItemViewType: 1100 inflates the dialog-with-checkbox layout and 1223 the
     * search layout; any other type, such as a base footer type, goes to super.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1100 -> {
                val layoutView = LayoutInflater
                    .from(viewGroup.context)
                    .inflate(R.layout.dialog_with_checkbox_item, viewGroup, false)
                DialogViewHolder(layoutView, glide)
            }

            1223 -> {
                val layoutView =
                    LayoutInflater.from(viewGroup.context).inflate(R.layout.search_conversation_item, viewGroup, false)
                SearchViewHolder(layoutView, glide)
            }

            else -> {
                super.onCreateViewHolder(viewGroup, viewType)
            }
        }
    }

    class SearchViewHolder(v: View, private val glide: RequestManager) : RecyclerView.ViewHolder(v) {

        private var searchView: SearchConversationView = v.findViewById(R.id.container)

        fun bind(conversation: Conversation, listener: WeakReference<MessageListener>?) {
            searchView.bindConversation(conversation, glide)
            // Set again on every bind, so a recycled view never keeps the previous item's click
            // target.
            searchView.setOnClickListener { view ->
                listener?.get()?.onConversationClick(view, conversation)
            }
        }
    }

    /**
     * One row layout serves three bind modes; each mode sets the click handlers and the checkbox
     * state again, since the view may be recycled from another mode.
     */
    class DialogViewHolder(v: View, private val glide: RequestManager) : RecyclerView.ViewHolder(v) {

        private var dialogView: DialogViewWithCheckbox = v.findViewById(R.id.dialog)

        fun bindMessage(
            message: Message,
            currentUser: User?,
            listener: WeakReference<MessageListener>?,
            checkboxVisible: Boolean,
            checked: Boolean,
            glide: RequestManager
        ) {
            dialogView.bindMessage(message, currentUser, glide)
            dialogView.setOnClickListener { view ->
                listener?.get()?.onMessageClick(view, message)
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            dialogView.setOnLongClickListener { v ->
                listener?.get()?.onMessageLongClick(v, message)
                true
            }
            dialogView.setCheckboxVisibility(checkboxVisible)
            dialogView.setChecked(checked)
        }

        fun bindConversation(
            conversation: ConversationWithLastMessage,
            currentUser: User?,
            listener: WeakReference<MessageListener>?,
            checkboxVisible: Boolean,
            checked: Boolean,
            glide: RequestManager
        ) {
            dialogView.bind(conversation, currentUser, glide)
            // Click and long click act on last_message; when it is null they do nothing, but the
            // long press is still consumed.
            dialogView.setOnClickListener { v ->
                val message = conversation.last_message
                message?.let {
                    listener?.get()?.onMessageClick(v, it)
                }
            }
            dialogView.setOnLongClickListener { v ->
                val message = conversation.last_message
                message?.let {
                    listener?.get()?.onMessageLongClick(v, it)
                }
                true
            }
            dialogView.setCheckboxVisibility(checkboxVisible)
            dialogView.setChecked(checked)
        }

        fun bindConversationWithDrafts(
            conversation: ConversationWithLastMessage,
            currentUser: User?,
            typingMap: HashMap<Long, String>,
            drafts: HashMap<Long, String>,
            listener: WeakReference<MessageListener>?,
            checkboxVisible: Boolean,
            checked: Boolean
        ) {
            dialogView.bindWithTyping(
                conversation,
                currentUser,
                typingMap as HashMap<Long, String?>,
                drafts as HashMap<Long, String?>,
                glide
            )
            // A tap opens the wrapped Conversation when present; a long press sends the whole
            // ConversationWithLastMessage instead.
            dialogView.setOnClickListener { view ->
                val conv = conversation.conversation
                conv?.let {
                    listener?.get()?.onConversationClick(view, it)
                }
            }
            dialogView.setOnLongClickListener { v ->
                listener?.get()?.onConversationWithMessageClick(v, conversation)
                true
            }
            dialogView.setCheckboxVisibility(checkboxVisible)
            dialogView.setChecked(checked)
        }
    }

}
