/*
 * Reads one page of cached conversations from the default Realm and prepares them for display.
 * execute stores the getConversations result for showAll, offset, limit and the current user id in
 * the shared Ref, where the caller reads it after the call. Each entry's conversation then goes to
 * resolveChatSettingsUsers if it has chat settings, or to resolveConversationPeer if not. Its last
 * message goes to resolveMessageAuthors and then formatActionText. All of these calls share the
 * caller's userIds and groupIds lists. The Realm is closed on both return paths.
 */
package com.alsarex.kontakt.fragment

import api.APIManager
import app.kontakt.extensions.formatActionText
import app.kontakt.extensions.getConversations
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.resolveChatSettingsUsers
import app.kontakt.extensions.resolveConversationPeer
import app.kontakt.extensions.resolveMessageAuthors
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.Message
import kotlin.jvm.internal.Ref

internal class LoadFromCacheTask(
    private val conversations: Ref.ObjectRef<List<ConversationWithLastMessage>?>,
    private val showAll: Boolean,
    private val offset: Int,
    private val limit: Int,
    private val fragment: MessagesFragment,
    private val userIds: ArrayList<Int>,
    private val groupIds: ArrayList<Int>
) {
    fun execute() {
        val db = openDefaultRealm()
        this.conversations.element =
            db.getConversations(showAll, offset, limit, APIManager.userId)

        val conversationsList = this.conversations.element ?: mutableListOf()

        // A detached fragment gives no context for formatActionText, so the task returns early;
        // the Ref was already filled above.
        val context = fragment.context ?: run {
            if (!db.isClosed) db.close()
            return
        }

        if (conversationsList.isNotEmpty()) {
            val messages = HashMap<Int, Message>()
            // This local map shadows the Ref property of the same name.
            val conversations = HashMap<Int, Conversation>()
            for (res in conversationsList) {
                val message = res.last_message
                val conversation = res.conversation
                val chatSettings = conversation?.chat_settings
                conversation?.let { conv ->
                    if (chatSettings != null) {
                        db.resolveChatSettingsUsers(conv, chatSettings, userIds, groupIds, conversations, APIManager.userId)
                    } else {
                        db.resolveConversationPeer(conv, userIds, groupIds, conversations, APIManager.userId)
                    }
                }
                if (message != null) {
                    db.resolveMessageAuthors(message, userIds, groupIds, messages, APIManager.userId)
                    message.formatActionText(context)
                }
            }
        }

        if (!db.isClosed) {
            db.close()
        }
    }
}
