/*
 * Runs the fragment's saveToRealm on the IO dispatcher and suspends the caller until it returns,
 * so the save does not run on the calling thread.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveToRealmBlock(
        conversations: List<ConversationWithLastMessage>?,
        users: HashMap<Int, User>?,
        groups: HashMap<Int, Group>?,
        fragment: SelectConversationFragment) {

    withContext(Dispatchers.IO) {
        fragment.saveToRealm(conversations, users, groups)
    }
}
