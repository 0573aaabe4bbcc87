/*
 * Keeps conversations in two lists: allConversations holds every added item, and
 * visibleConversations holds those whose id is not in hiddenIds. activeConversations points at one
 * of the two lists depending on showAll. Both the item count and binding read from
 * activeConversations. Edits to hidden ids or to one conversation's visibility change the visible
 * list, and they refresh only when that list is on screen.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager
import java.lang.ref.WeakReference
import ui.callback.MessageListener

class DialogAdapter(var _glide: RequestManager) : RecyclerView.Adapter<ConversationAdapter.DialogViewHolder>() {
    var showAll = false
        set(value) {
            field = value
            // Swaps the reference rather than copying, so later edits to either backing list show
            // up directly in the adapter.
            activeConversations = if (value) allConversations else visibleConversations
            notifyDataSetChanged()
        }
    var currentUser: User? = null
    val userNames = HashMap<Long, String>()
    var userPhotos: HashMap<Long, String> = HashMap()
    private val visibleConversations = mutableListOf<ConversationWithLastMessage>()
    private val allConversations = mutableListOf<ConversationWithLastMessage>()
    var activeConversations: MutableList<ConversationWithLastMessage> = visibleConversations
        private set
    var hostRef: WeakReference<MessageListener>? = null
    var isHiddenMode = false
    var drafts: HashMap<Long, String> = HashMap()
    var hiddenIds: List<Int> = emptyList()
        set(value) {
            field = value
            hideConversations(value)
        }

    override fun onBindViewHolder(holder: ConversationAdapter.DialogViewHolder, position: Int) {
        // A position past the shown list is skipped, leaving the holder with its previous content.
        if (position >= itemCount) return
        holder.bindConversationWithTyping(activeConversations[position], currentUser, userNames, drafts, hostRef)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationAdapter.DialogViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.dialog_item, parent, false)

        return ConversationAdapter.DialogViewHolder(itemView, _glide)
    }

    fun hideConversations(hiddenConversationIds: List<Int>) {
        visibleConversations.clear()
        // Rebuilt from allConversations, so the order here follows allConversations, not the date
        // order used by insertVisibleSorted.
        visibleConversations.addAll(allConversations.filter { it.id !in hiddenConversationIds })
        // When showAll is on, the shown list is allConversations, which this method leaves
        // unchanged, so no refresh is needed.
        if (!showAll) {
            notifyDataSetChanged()
        }
    }

    fun addConversation(position: Int, item: ConversationWithLastMessage) {
        allConversations.add(position, item)
        // Goes into the visible list only when the item has a conversation id and item.id is not
        // hidden; no change notification is posted here.
        item.conversation?.id?.let { if (item.id !in hiddenIds) insertVisibleSorted(it) }
    }

    fun clearAll() {
        visibleConversations.clear()
        allConversations.clear()
    }

    override fun getItemCount(): Int {
        return activeConversations.size
    }

    fun hasVisibleConversation(conversationId: Int) = visibleConversations.any { it.id == conversationId }

    /**
     * Takes the row at [position] of the shown list (activeConversations) out of both lists.
     */
    fun removeConversationAt(position: Int) {
        val item = activeConversations[position]
        // With showAll on, a hidden item is absent from visibleConversations, so only
        // allConversations loses it.
        visibleConversations.firstOrNull { it == item }?.let { visibleConversations.remove(it) }
        allConversations.remove(item)
    }

    fun updateConversationVisibility(conversationId: Int, isAllowed: Boolean) {
        if (isAllowed) {
            insertVisibleSorted(conversationId)
        } else {
            removeVisibleById(conversationId)
        }
        if (!showAll) {
            notifyDataSetChanged()
        }
    }

    private fun removeVisibleById(conversationId: Int) {
        visibleConversations.firstOrNull { it.id == conversationId }?.let {
            visibleConversations.remove(it)
        }
    }

    private fun insertVisibleSorted(conversationId: Int) {
        // do not insert duplicates
        if (visibleConversations.any { it.id == conversationId }) return
        val targetItem = allConversations.firstOrNull { it.id == conversationId }
        var inserted = false
        // insert before the first item whose last message is not newer, keeping newest first
        for (i in visibleConversations.indices) {
            // A missing last message counts as date 0. Example: visible dates 300, 200, 100 and
            // target 250: index 0 fails (300 > 250), index 1 passes (200 <= 250), giving 300, 250,
            // 200, 100. On a tie the target goes before the existing item.
            val currentLast = visibleConversations[i].last_message?.date ?: 0
            val targetLast = targetItem?.last_message?.date ?: 0
            if (currentLast <= targetLast) {
                visibleConversations.add(i, targetItem!!)
                inserted = true
                break
            }
        }
        // Reached when the target is older than every visible item or the visible list is empty.
        if (!inserted) visibleConversations.add(targetItem!!)
    }
}
