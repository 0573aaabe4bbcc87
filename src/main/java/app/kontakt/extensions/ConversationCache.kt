/*
 * Writes users, groups, messages and conversations into the local Realm cache, inside one
 * transaction per call. Each save is tagged with the current user's id, which comes from
 * APIManager except in saveConversations, where the caller passes it.
 */
package app.kontakt.extensions

import android.content.Context
import api.APIManager
import app.data.RealmDatabaseManager
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import io.realm.Realm

fun saveConversations(realm: Realm, conversations: List<ConversationWithLastMessage>, currentUserId: Int) {
    realm.executeTransaction { r ->
        for (conversationWithMessage in conversations) {
            // A null last_message skips only the message save, and the conversation itself is
            // still stored.
            conversationWithMessage.last_message?.let { r.saveMessage(it, currentUserId) }
            r.saveConversationWithLastMessage(conversationWithMessage, currentUserId)
        }
    }
}

fun saveUsersAndGroups(realm: Realm, users: Collection<User>?, groups: Collection<Group>?) {
    // A null collection is skipped, so either one may be passed alone.
    realm.executeTransaction { r ->
        users?.forEach { r.saveUser(it, APIManager.getUserId()) }
        groups?.forEach { r.saveGroup(it, APIManager.getUserId()) }
    }
}

/**
 * Stores the message and makes it its cached conversation's last message, unless a newer one is
 * stored already.
 */
fun Message.saveLastMessage(context: Context?) {
    val message = this
    RealmDatabaseManager.runTransaction({ realm ->
        realm.saveMessage(message, APIManager.getUserId())
        realm.updateLastMessageIfNewer(message, APIManager.getUserId())
    })
}
