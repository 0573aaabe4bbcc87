package app.kontakt.extensions

import android.content.Context
import api.APIManager
import app.data.RealmDatabaseManager
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import io.realm.Realm

/**
 * Reads [count] cached conversations from [offset] and resolves their peers and last message
 * authors from Realm. Ids that are not cached are added to [userIds] and [groupIds].
 */
fun queryConversations(
    realm: Realm,
    currentUserId: Int,
    count: Int,
    offset: Int,
    userIds: ArrayList<Int>,
    groupIds: ArrayList<Int>
): List<ConversationWithLastMessage> {
    val conversations = realm.getConversations(false, offset, count, currentUserId)
    val messages = HashMap<Int, Message>()
    val conversationCache = HashMap<Int, Conversation>()
    for (conversationWithMessage in conversations) {
        val conversation = conversationWithMessage.conversation
        val chatSettings = conversation?.chat_settings
        if (conversation != null && chatSettings != null) {
            realm.resolveChatSettingsUsers(conversation, chatSettings, userIds, groupIds, conversationCache, currentUserId)
        } else if (conversation != null) {
            realm.resolveConversationPeer(conversation, userIds, groupIds, conversationCache, currentUserId)
        }
        conversationWithMessage.last_message?.let {
            realm.resolveMessageAuthors(it, userIds, groupIds, messages, currentUserId)
        }
    }
    return conversations
}

fun saveConversations(realm: Realm, conversations: List<ConversationWithLastMessage>, currentUserId: Int) {
    realm.executeTransaction { r ->
        for (conversationWithMessage in conversations) {
            conversationWithMessage.last_message?.let { r.saveMessage(it, currentUserId) }
            r.saveConversationWithLastMessage(conversationWithMessage, currentUserId)
        }
    }
}

fun saveUsersAndGroups(realm: Realm, users: Collection<User>?, groups: Collection<Group>?) {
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
