package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.model.ConversationWithLastMessage

// Matches conversations with a non-zero id contained in the given list
class ConversationFilter(private val ids: List<Int>) :
    Function1<ConversationWithLastMessage, Boolean> {
    override fun invoke(conversation: ConversationWithLastMessage): Boolean {
        // Id 0 never matches, even if the list contains 0.
        return conversation.id != 0 && ids.contains(conversation.id)
    }
}
