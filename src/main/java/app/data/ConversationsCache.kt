package app.data

import com.alsarex.kontakt.model.Conversation

/**
 * Conversations of the signed-in account, keyed by peer id; emptied on logout.
 */
object ConversationsCache {
    private val conversations = HashMap<Int, Conversation>()

    fun put(conversation: Conversation) {
        conversations[conversation.id] = conversation
    }

    fun clear() {
        conversations.clear()
    }
}
