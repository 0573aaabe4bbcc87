/*
 * Collects click and long-click handlers for messages, pending messages and conversations. Each
 * method defaults to doing nothing, so an implementer overrides only the events it cares about.
 */
package ui.callback

import android.view.View
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PendingMessage

/**
 * Интерфейс, возвращающий Click события
 */
interface MessageListener {


    fun onMessageClick(view: View, message: Message) = Unit

    fun onConversationWithMessageClick(view: View, conversationWithMessage: ConversationWithLastMessage) = Unit

    fun onPendingMessageClick(view: View, message: PendingMessage) = Unit

    fun onMessageLongClick(view: View, message: Message) = Unit

    /**
     * Unlike the other pending-message handlers, this one receives a Message rather than a
     * PendingMessage.
     */
    fun onPendingMessageLongClick(view: View, message: Message) = Unit

    fun onConversationClick(view: View, conversation: Conversation) = Unit

    fun onPendingMessageAction(view: View, message: PendingMessage) = Unit
}
