/*
 * Shows a mixed list of conversation search results, conversations with their last message, and
 * single messages, and forwards taps on every row to a weakly held MessageListener. Plain
 * Conversation items get the search layout. Every other item within items uses the dialog layout,
 * and onBindViewHolder then picks a DialogViewHolder binder by checking both the item's type and
 * the holder's class. Positions past the end of items, and pairs the adapter doesn't claim, fall
 * through to FeedPostAdapter. The user and listener from the setters are read at each bind, so
 * rows already on screen keep the old values until they are rebound.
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
import com.alsarex.kontakt.ui.view.DialogView
import com.alsarex.kontakt.ui.view.SearchConversationView
import com.bumptech.glide.RequestManager
import java.lang.ref.WeakReference
import ui.callback.MessageListener

open class ConversationAdapter(glide: RequestManager) : FeedPostAdapter<Any>(
        glide) {

    /**
     * Held weakly so the adapter does not keep the listener alive; once the referent is collected,
     * get() returns null and every click dispatch below does nothing.
     */
    private var listener: WeakReference<MessageListener>? = null
    private var user: User? = null
    /**
     * Both maps are keyed by Long and passed by reference to each row bound through
     * bindConversationWithTyping, so DialogView sees whatever they hold at bind time.
     */
    private val typingTexts = hashMapOf<Long, String>()
    private val drafts = hashMapOf<Long, String>()

    fun setMessageListener(listener: WeakReference<MessageListener>?) {
        this.listener = listener
    }

    fun setUser(user: User?) {
        this.user = user
    }

    override fun getItemViewType(position: Int): Int {
        // Positions at or past items.size belong to the superclass. For example, with two items,
        // position 2 goes to super. The codes 1223 and 1100 must match the cases in
        // onCreateViewHolder.
        if (position >= items.size)
            return super.getItemViewType(position)
        return when (items[position]) {
            is Conversation -> 1223
            else -> 1100
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position >= items.size) {
            return super.onBindViewHolder(holder, position)
        }
        val item = items[position]
        // Each branch needs both the item type and the holder class to match, so an item paired
        // with a holder of another kind goes to the superclass instead of being bound with the
        // wrong holder.
        when {
            item is Conversation && holder is SearchConversationViewHolder ->
                holder.bind(item, listener)
            // A ConversationWithLastMessage is bound here along with the typing and draft maps,
            // which shows its unread state.
            item is ConversationWithLastMessage && holder is DialogViewHolder ->
                holder.bindConversationWithTyping(item, user, typingTexts, drafts, listener)
            item is Message && holder is DialogViewHolder ->
                holder.bindMessage(item, listener)
            item is ConversationWithLastMessage && holder is DialogViewHolder ->
                holder.bindConversation(item, user, listener)
            else -> super.onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1100 -> {
                val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.dialog_item, parent, false)
                DialogViewHolder(itemView, glide)
            }
            1223 -> {
                val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.search_conversation_item, parent, false)
                SearchConversationViewHolder(itemView, glide)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    class SearchConversationViewHolder(v: View, private val glide: RequestManager) :
            RecyclerView.ViewHolder(v) {
        private val rootView: View = v
        private val searchView: SearchConversationView = v.findViewById(R.id.container)

        /**
         * Sends the full Conversation to onConversationClick; nothing happens if no listener was
         * set or its referent is gone.
         */
        private fun dispatchConversationClick(
                listener: WeakReference<MessageListener>?,
                conversation: Conversation,
                v: View
        ) = listener?.get()?.onConversationClick(v, conversation)

        fun bind(conversation: Conversation, listener: WeakReference<MessageListener>?) {
            searchView.bindConversation(conversation, glide)
            // Set on each bind because holders are recycled, so the new listener replaces the one
            // from the row's previous item and a tap reports the conversation now shown.
            searchView.setOnClickListener { v ->
                dispatchConversationClick(listener, conversation, v)
            }
        }
    }

    class DialogViewHolder(v: View, private val glide: RequestManager) : RecyclerView.ViewHolder(v) {
        private val rootView: View = v
        private val dialogView: DialogView = v.findViewById(R.id.dialog)

        /**
         * Forwards only the wrapped conversation; if that is null, the click is dropped.
         */
        private fun dispatchConversationClick(
                conversation: ConversationWithLastMessage,
                listener: WeakReference<MessageListener>?,
                v: View
        ) {
            conversation.conversation?.let {
                listener?.get()?.onConversationClick(v, it)
            }
        }

        /**
         * Returns true even without a listener, so the long press is always consumed and no
         * ordinary click follows it.
         */
        private fun dispatchConversationLongClick(
                listener: WeakReference<MessageListener>?,
                conversation: ConversationWithLastMessage,
                v: View
        ): Boolean {
            listener?.get()?.onConversationWithMessageClick(v, conversation)
            return true
        }

        private fun dispatchLastMessageClick(
                conversation: ConversationWithLastMessage,
                listener: WeakReference<MessageListener>?,
                v: View
        ) {
            conversation.last_message?.let {
                listener?.get()?.onMessageClick(v, it)
            }
        }

        private fun dispatchLastMessageLongClick(
                conversation: ConversationWithLastMessage,
                listener: WeakReference<MessageListener>?,
                v: View
        ): Boolean {
            conversation.last_message?.let {
                listener?.get()?.onMessageLongClick(v, it)
            }
            return true
        }

        private fun dispatchMessageClick(
                listener: WeakReference<MessageListener>?,
                message: Message,
                v: View
        ) = listener?.get()?.onMessageClick(v, message)

        private fun dispatchMessageLongClick(
                listener: WeakReference<MessageListener>?,
                message: Message,
                v: View
        ): Boolean {
            listener?.get()?.onMessageLongClick(v, message)
            return true
        }

        /**
         * On this row, click and long click target the last message rather than the conversation,
         * and both are skipped when last_message is null.
         */
        fun bindConversation(
                conversation: ConversationWithLastMessage,
                user: User?,
                listener: WeakReference<MessageListener>?
        ) {
            dialogView.bindConversation(conversation, user, glide)
            dialogView.setOnClickListener{ v ->
                dispatchLastMessageClick(conversation, listener, v)
            }
            dialogView.setOnLongClickListener { v ->
                dispatchLastMessageLongClick(conversation, listener, v)
            }
        }
        /**
         * A tap reports the inner conversation, while a long press passes the whole wrapper
         * together with its last message.
         */
        fun bindConversationWithTyping(
                conversation: ConversationWithLastMessage,
                user: User?,
                typingTexts: HashMap<Long, String>,
                drafts: HashMap<Long, String>,
                listener: WeakReference<MessageListener>?
        ) {
            dialogView.bindConversationUnread(conversation, user, typingTexts, drafts, glide)
            dialogView.setOnClickListener{ v ->
                dispatchConversationClick(conversation, listener, v)
            }
            dialogView.setOnLongClickListener { v ->
                dispatchConversationLongClick(listener, conversation, v)
            }
        }

        /**
         * Binds a single message row, and both tap and long press report that message.
         */
        fun bindMessage(message: Message, listener: WeakReference<MessageListener>?) {
            dialogView.bindMessage(message, glide)
            dialogView.setOnClickListener{ v ->
                dispatchMessageClick(listener, message, v)
            }
            dialogView.setOnLongClickListener { v ->
                dispatchMessageLongClick(listener, message, v)
            }
        }
    }
}
