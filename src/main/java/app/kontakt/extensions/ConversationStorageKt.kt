package app.kontakt.extensions

import android.content.Context
import android.util.Log

import api.APIManager

import app.data.NotificationHelper
import app.data.RealmDatabaseManager

import com.alsarex.kontakt.database.ConversationStorage
import com.alsarex.kontakt.database.HiddenPinnedMessageStorage
import com.alsarex.kontakt.database.MessageStorage
import com.alsarex.kontakt.database.PendingMessageStorage
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PendingMessage
import com.alsarex.kontakt.model.PinnedMessage
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKList

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import kotlin.math.min

/**
 * Nothing changes when there is no "conversation" object. push_settings is created when missing.
 */
fun JSONObject.setNoSound(soundEnabled: Boolean): JSONObject {
    this.optJSONObject("conversation")?.let { conversation ->
        val pushSettings = conversation.optJSONObject("push_settings")
        if (pushSettings != null) {
            if (pushSettings.has("no_sound")) {
                pushSettings.remove("no_sound")
            }
            // The stored flag is the inverse of the argument: soundEnabled true writes no_sound
            // false.
            pushSettings.put("no_sound", !soundEnabled)
        } else {
            val newPushSettings = JSONObject()
            newPushSettings.put("no_sound", !soundEnabled)
            conversation.put("push_settings", newPushSettings)
        }
        this.put("conversation", conversation)
    }
    return this
}

fun JSONObject.replaceConversation(conversationJsonObject: JSONObject): JSONObject {
    if (this.has("conversation")) {
        this.remove("conversation")
    }
    this.put("conversation", conversationJsonObject)
    return this
}

/**
 * in_read only moves forward and is only updated when the key already exists. For example, with
 * in_read 100, messageId 90 leaves it at 100 and 120 sets 120. unread_count is reset to 0 only if
 * present.
 */
fun JSONObject.markConversationRead(messageId: Int): JSONObject {
    this.optJSONObject("conversation")?.let { conversation ->
        if (conversation.has("in_read") && conversation.optInt("in_read") < messageId) {
            conversation.remove("in_read")
            conversation.put("in_read", messageId)
        }
        if (conversation.has("unread_count")) {
            conversation.remove("unread_count")
            conversation.put("unread_count", 0)
        }
        this.remove("conversation")
        this.put("conversation", conversation)
    }
    return this
}

fun JSONObject.replaceLastMessage(messageJsonObject: JSONObject): JSONObject {
    if (this.has("last_message")) {
        this.remove("last_message")
    }
    this.put("last_message", messageJsonObject)
    return this
}

/**
 * out_read only moves forward and is never added when absent. For example, with out_read 50,
 * messageId 40 is ignored.
 */
fun JSONObject.setOutRead(messageId: Int): JSONObject {
    this.optJSONObject("conversation")?.let { conversation ->
        if (conversation.has("out_read") && conversation.optInt("out_read") < messageId) {
            conversation.remove("out_read")
            conversation.put("out_read", messageId)
        }
        this.remove("conversation")
        this.put("conversation", conversation)
    }
    return this
}

/**
 * A null message clears any existing pin. chat_settings is only created when there is a message to
 * store.
 */
fun JSONObject.setPinnedMessage(message: PinnedMessage?): JSONObject {
    this.optJSONObject("conversation")?.let { conversation ->
        val chatSettings = conversation.optJSONObject("chat_settings")
        if (chatSettings != null) {
            if (chatSettings.has("pinned_message")) {
                chatSettings.remove("pinned_message")
            }
            if (message != null) {
                chatSettings.put("pinned_message", message.fields)
            }
        } else if (message != null) {
            val newChatSettings = JSONObject()
            newChatSettings.put("pinned_message", message.fields)
            conversation.put("chat_settings", newChatSettings)
        }
        this.put("conversation", conversation)
    }
    return this
}

/**
 * Only the pinned_message key is dropped. An empty chat_settings object stays behind.
 */
fun JSONObject.removePinnedMessage(): JSONObject {
    this.optJSONObject("conversation")?.let { conversation ->
        val chatSettings = conversation.optJSONObject("chat_settings")
        if (chatSettings != null && chatSettings.has("pinned_message")) {
            chatSettings.remove("pinned_message")
        }
        this.put("conversation", conversation)
    }
    return this
}

// A value of -1 marks the conversation as muted forever
fun JSONObject.setMuteUntil(mutedUntil: Long): JSONObject {
    this.optJSONObject("conversation")?.let { conversation ->
        val pushSettings = conversation.optJSONObject("push_settings")
        if (pushSettings != null) {
            if (pushSettings.has("disabled_until")) {
                pushSettings.remove("disabled_until")
            }
            if (pushSettings.has("disabled_forever")) {
                pushSettings.remove("disabled_forever")
            }
            pushSettings.put("disabled_until", mutedUntil)
            // disabled_forever is derived only from -1. For example, 0 or any timestamp writes
            // false.
            pushSettings.put("disabled_forever", mutedUntil == -1L)
        } else {
            val newPushSettings = JSONObject()
            newPushSettings.put("disabled_until", mutedUntil)
            newPushSettings.put("disabled_forever", mutedUntil == -1L)
            conversation.put("push_settings", newPushSettings)
        }
        this.put("conversation", conversation)
    }
    return this
}

/**
 * Changes a managed object, so the Realm must be inside a write transaction. Does nothing when the
 * conversation is not cached.
 */
fun Realm.setPinnedMessage(conversationPinnedMessage: PinnedMessage?, peerId: Long, currentUserId: Int) {
    findConversation(peerId, currentUserId)?.apply {
        val jsonObject = JSONObject(getJsonData())
        jsonObject.apply {
            this.setPinnedMessage(conversationPinnedMessage)
        }
        setJsonData(jsonObject.toString())
    }
}

fun Realm.removePinnedMessage(peerId: Long, currentUserId: Int) {
    findConversation(peerId, currentUserId)?.apply {
        val jsonObject = JSONObject(getJsonData())
        jsonObject.apply {
            this.removePinnedMessage()
        }
        setJsonData(jsonObject.toString())
    }
}

/**
 * With offset true every cached conversation is returned from index 0. Otherwise the window is
 * [offsetLimit, offsetLimit + limit), clipped to the row count. For example, with 30 rows,
 * offsetLimit 20 and limit 20, indexes 20..29 are returned. An offsetLimit past the end gives an
 * empty list.
 */
fun Realm.getConversations(offset: Boolean, offsetLimit: Int, limit: Int, currentUserId: Int): List<ConversationWithLastMessage> {
    val conversations = findConversations(currentUserId)
    val count = if (offset) 0 else min(offsetLimit, conversations.size)
    val size = if (offset) conversations.size else min(offsetLimit + limit, conversations.size)
    return VKList<ConversationWithLastMessage>().apply {
        for (i in count until size) {
            this.add(ConversationWithLastMessage(JSONObject(conversations[i]?.getJsonData()), currentUserId))
        }
    }
}

/**
 * Newest message id first.
 */
fun Realm.findMessages(peerId: Long, currentUserId: Int): RealmResults<MessageStorage> {
    return this.where(MessageStorage::class.java)
            .equalTo("peerId", peerId)
            .and()
            .equalTo("myId", currentUserId)
            .findAll()
            .sort("id", Sort.DESCENDING)
}

// Collects up to [limit] unread incoming messages (newest first) and counts all unread ones
fun Realm.getUnreadMessages(peerId: Long, currentUserId: Int, limit: Int): Pair<List<Message>, Int> {
    val messages = ArrayList<Message>()
    // With no cached conversation, in_read is 0 and every incoming message counts as unread.
    val inRead = findConversationWithLastMessage(peerId, currentUserId)?.conversation?.in_read ?: 0
    val messagesStorage = this.where(MessageStorage::class.java)
            .equalTo("peerId", peerId)
            .and()
            .equalTo("myId", currentUserId)
            .findAll()
            .sort("id", Sort.DESCENDING)
    val size = messagesStorage.size
    var unreadCount = 0
    // Messages are walked newest first. Outgoing ones are skipped without ending the walk. The
    // walk stops at the first incoming message at or below in_read, so older history is never
    // parsed.
    for (i in 0 until size) {
        val storage = messagesStorage[i] ?: continue
        try {
            val message = Message(JSONObject(storage.jsonData))
            if (!message.isOut && (inRead == 0 || message.messageId > inRead)) {
                // Counting goes on past the limit. For example, 10 unread with limit 6 returns 6
                // messages and a count of 10.
                if (messages.size < limit) {
                    messages.add(message)
                }
                unreadCount++
            } else if (!message.isOut && message.id <= inRead) {
                break
            }
        } catch (e: Exception) {
            Log.e("ConversationsExtension", e.message ?: e.toString())
        }
    }
    return Pair(messages, unreadCount)
}

/**
 * The derived uniqueId, the peer id and the account id must all match.
 */
fun Realm.findConversation(peerId: Long, currentUserId: Int): ConversationStorage? {
    return this.where(ConversationStorage::class.java)
            .equalTo("uniqueId", buildCacheKey(peerId, currentUserId))
            .and()
            .equalTo("id", peerId)
            .and()
            .equalTo("myId", currentUserId)
            .findFirst()
}

/**
 * Only the first conversation whose cached last message id matches is returned.
 */
fun Realm.findConversationByLastMessageId(lastMessageId: Int, currentUserId: Int): ConversationStorage? {
    return this.where(ConversationStorage::class.java)
            .equalTo("lastMessageId", lastMessageId)
            .and()
            .equalTo("myId", currentUserId)
            .findFirst()
}

/**
 * Only this account's conversations, most recent last message first.
 */
fun Realm.findConversations(currentUserId: Int): RealmResults<ConversationStorage> {
    return this.where(ConversationStorage::class.java)
            .equalTo("myId", currentUserId)
            .sort("lastMessageDate", Sort.DESCENDING)
            .findAll()
}

/**
 * The peer is not part of the match, so the first row with this id for the account wins.
 */
fun Realm.findMessageById(messageId: Int, currentUserId: Int): MessageStorage? {
    return this.where(MessageStorage::class.java)
            .equalTo("id", messageId)
            .and()
            .equalTo("myId", currentUserId)
            .findFirst()
}

fun Realm.findMessageByPeer(messageId: Int, peerId: Long, currentUserId: Int): MessageStorage? {
    return this.where(MessageStorage::class.java)
            .equalTo("uniqueId", buildMixedKey(messageId, peerId, currentUserId))
            .and()
            .equalTo("id", messageId)
            .and()
            .equalTo("peerId", peerId)
            .and()
            .equalTo("myId", currentUserId).findFirst()
}

fun Realm.findConversationWithLastMessage(peerId: Long, currentUserId: Int): ConversationWithLastMessage? {
    return findConversation(peerId, currentUserId)?.let { 
        try {
            ConversationWithLastMessage(JSONObject(it.getJsonData()), currentUserId) 
        } catch (e: Exception) {
            Log.e("ConversationsExtension", e.message ?: e.toString())
            null
        }
    }
}

// Pending messages
fun Realm.getLastPendingMessageId(): Int {
    // -1 when no pending message exists.
    return this.where(PendingMessageStorage::class.java)
            .max("id")?.toInt() ?: -1
}
fun Realm.getNextPendingMessageId(): Int {
    val h = this.getLastPendingMessageId()
    // Ids start at 1 and then follow max + 1. For example, max 7 gives 8. Deleting the highest row
    // lets its id be handed out again.
    return if (h != -1) h + 1 else 1
}

fun Realm.findPendingMessages(peerId: Long, currentUserId: Int): RealmResults<PendingMessageStorage> {
    return this.where(PendingMessageStorage::class.java)
            .equalTo("myId", currentUserId)
            .and()
            .equalTo("peerId", peerId)
            .findAll()
}
// endregion Pending messages

fun Realm.saveConversationWithLastMessage(conversationWithMessage: ConversationWithLastMessage, currentUserId: Int) {
    // A missing conversation or peer falls back to peerId 0.
    val peerId = conversationWithMessage.conversation?.peer?.peerId ?: 0L
    val conversation = this.findConversation(peerId, currentUserId)
    if (conversation == null) {
        // createObject with a primary key that already exists throws in Realm.
        val newConversation = this.createObject(ConversationStorage::class.java, buildCacheKey(peerId, currentUserId))
        newConversation.setJsonData(conversationWithMessage.fields.toString())
        newConversation.setId(peerId)
        newConversation.setMyId(currentUserId)
        // Without a last message the date is 0, which sorts the row last in findConversations.
        newConversation.setLastMessageDate(conversationWithMessage.last_message?.date ?: 0L)
        newConversation.setLastMessageId(conversationWithMessage.last_message?.id ?: 0)
        newConversation.setLastUpdateTime(System.currentTimeMillis())
    } else {
        conversation.setJsonData(conversationWithMessage.fields.toString())
        conversation.setId(peerId)
        conversation.setMyId(currentUserId)
        conversation.setLastMessageDate(conversationWithMessage.last_message?.date ?: 0L)
        conversation.setLastMessageId(conversationWithMessage.last_message?.id ?: 0)
        conversation.setLastUpdateTime(System.currentTimeMillis())
    }
}

// Hidden pinned messages
fun Realm.findHiddenPinnedMessage(messageId: Int, peerId: Long, currentUserId: Int): HiddenPinnedMessageStorage? {
    return this.where(HiddenPinnedMessageStorage::class.java)
            .equalTo("uniqueId", buildMixedKey(messageId, peerId, currentUserId))
            .and()
            .equalTo("myId", currentUserId)
            .and()
            .equalTo("peerId", peerId)
            .and()
            .equalTo("id", messageId).findFirst()
}

fun Realm.findHiddenPinnedMessages(peerId: Long, currentUserId: Int): RealmResults<HiddenPinnedMessageStorage> {
    return this.where(HiddenPinnedMessageStorage::class.java)
            .equalTo("myId", currentUserId)
            .and()
            .equalTo("peerId", peerId)
            .findAll()
}

/**
 * Idempotent. An existing row is left untouched, including its lastUpdateTime.
 */
fun Realm.saveHiddenPinnedMessage(messageId: Int, peerId: Long, currentUserId: Int) {
    val savedMessage = this.findHiddenPinnedMessage(messageId, peerId, currentUserId)
    if (savedMessage == null) {
        val newMessage = this.createObject(HiddenPinnedMessageStorage::class.java, buildMixedKey(messageId, peerId, currentUserId))
        newMessage.setId(messageId)
        newMessage.setPeerId(peerId)
        newMessage.setMyId(currentUserId)
        newMessage.setLastUpdateTime(System.currentTimeMillis())
    }
}

fun Realm.deleteHiddenPinnedMessages(peerId: Long, currentUserId: Int) {
    this.findHiddenPinnedMessages(peerId, currentUserId).deleteAllFromRealm()
}

// Pending messages
fun Realm.deletePendingMessage(messageId: Int, currentUserId: Int) {
    this.where(PendingMessageStorage::class.java).equalTo("id", messageId)
            .and().equalTo("myId", currentUserId).findFirst()?.deleteFromRealm()
}

fun Realm.savePendingMessage(messageId: Int?, pendingMessage: PendingMessage, peerId: Long, currentUserId: Int) {
    // A given messageId is used as the primary key. Otherwise the next free id is taken.
    val uniqueId = messageId ?: this.getNextPendingMessageId()
    // The chosen id is written back to the pending message so the caller can find the row later.
    pendingMessage.storageId = uniqueId
    val newMessage = this.createObject(PendingMessageStorage::class.java, uniqueId)
    newMessage.peerId = peerId
    newMessage.myId = currentUserId
    // If serialization fails, the row is still created without JSON data.
    try {
        newMessage.jsonGsonData = serializePendingMessage(pendingMessage)
    } catch (e: Exception) {
        Log.e("savePendingMessage", e.toString())
    }
    newMessage.date = System.currentTimeMillis()
    newMessage.lastUpdateTime = System.currentTimeMillis()
}

fun Realm.markViewed(messageId: Int, peerId: Long, currentUserId: Int) {
    this.findConversation(peerId, currentUserId)?.apply {
        // Only moves forward. An older id never lowers lastViewedMessageId.
        if (getLastViewedMessageId() < messageId) setLastViewedMessageId(messageId)
    }
}

fun Realm.updateNoSound(soundEnabled: Boolean, peerId: Long, currentUserId: Int) {
    this.findConversation(peerId, currentUserId)?.apply {
        val jsonObject = JSONObject(getJsonData())
        jsonObject.apply {
            this.setNoSound(soundEnabled)
        }
        setJsonData(jsonObject.toString())
    }
}

fun Realm.markOutRead(messageId: Int, peerId: Long, currentUserId: Int) {
    this.findConversation(peerId, currentUserId)?.apply {
        setJsonData(JSONObject(getJsonData()).setOutRead(messageId).toString())
    }
}

/**
 * Targets the conversation whose cached last message has this id. Nothing happens if none matches.
 */
fun Realm.markOutReadByLastMessage(lastMessageId: Int, currentUserId: Int) {
    this.findConversationByLastMessageId(lastMessageId, currentUserId)?.apply {
        setJsonData(JSONObject(getJsonData()).setOutRead(lastMessageId).toString())
    }
}

/**
 * The in-read and out-read changes are written in a single rewrite of jsonData.
 */
fun Realm.updateReadState(messageId: Int, outReadId: Int,peerId: Long, currentUserId: Int) {
    this.findConversation(peerId, currentUserId)?.apply {
        val jsonObject = JSONObject(getJsonData())
        jsonObject.apply {
            this.markConversationRead(messageId)
            this.setOutRead(outReadId)
        }
        setJsonData(jsonObject.toString())
    }
}

fun Realm.markInRead(messageId: Int, peerId: Long, currentUserId: Int) {
    this.findConversation(peerId, currentUserId)?.apply {
        setJsonData(JSONObject(getJsonData()).markConversationRead(messageId).toString())
    }
}

fun Realm.markInReadByLastMessage(lastMessageId: Int, currentUserId: Int) {
    this.findConversationByLastMessageId(lastMessageId, currentUserId)?.apply {
        setJsonData(JSONObject(getJsonData()).markConversationRead(lastMessageId).toString())
    }
}

fun Realm.updateMuteUntil(mutedUntil: Long, peerId: Long, currentUserId: Int) {
    this.findConversation(peerId, currentUserId)?.apply {
        val jsonObject = JSONObject(getJsonData())
        jsonObject.apply {
            this.setMuteUntil(mutedUntil)
        }
        setJsonData(jsonObject.toString())
    }
}

fun Realm.updateLastMessage(message: Message, currentUserId: Int) {
    this.findConversation(message.peerId, currentUserId)?.apply {
        val jsonObject = JSONObject(getJsonData())
        setJsonData(jsonObject.replaceLastMessage(message.fields).toString())
        setLastMessageDate(message.date)
        setLastMessageId(message.messageId)
    }
}

fun Realm.updateLastMessageIfNewer(message: Message, currentUserId: Int) {
    this.findConversation(message.peerId, currentUserId)?.apply {
        // Replaces only when neither date nor id goes backwards. Equal values still replace, so an
        // edited copy of the same message is stored.
        if (getLastMessageDate() <= message.date && getLastMessageId() <= message.messageId) {
            val jsonObject = JSONObject(getJsonData())
            setJsonData(jsonObject.replaceLastMessage(message.fields).toString())
            setLastMessageDate(message.date)
            setLastMessageId(message.messageId)
        }
    }
}

/**
 * An existing row keeps its last_message and only "conversation" is swapped. A new row is created
 * only when saveMissing is set, and it has no last message.
 */
fun Realm.saveConversation(saveMissing: Boolean, conversation: Conversation, peerId: Long, currentUserId: Int) {
    val savedConversation = findConversation(peerId, currentUserId)
    if (savedConversation != null) {
        val jsonObject = JSONObject(savedConversation.getJsonData())
        savedConversation.setJsonData(jsonObject.replaceConversation(conversation.fields).toString())
    } else if (saveMissing) {
        val newConversation = this.createObject(ConversationStorage::class.java, buildCacheKey(peerId, currentUserId))
        val jsonObject = JSONObject().apply {
            this.put("conversation", conversation.fields)
        }
        newConversation.setId(peerId)
        newConversation.setMyId(currentUserId)
        newConversation.setJsonData(jsonObject.toString())
        newConversation.setLastUpdateTime(System.currentTimeMillis())
    }
}

/**
 * With saveMissing false and no cached row, nothing is stored.
 */
fun Realm.saveConversationWithMessage(saveMissing: Boolean, conversation: Conversation, message: Message, peerId: Long, currentUserId: Int) {
    val savedConversation = findConversation(peerId, currentUserId)
    if (savedConversation != null) {
        val jsonObject = JSONObject(savedConversation.getJsonData()).apply {
            this.replaceConversation(conversation.fields)
            this.replaceLastMessage(message.fields)
        }
        savedConversation.setId(peerId)
        savedConversation.setMyId(currentUserId)
        savedConversation.setJsonData(jsonObject.toString())
        savedConversation.setLastMessageDate(message.date)
        savedConversation.setLastMessageId(message.messageId)
        savedConversation.setLastUpdateTime(System.currentTimeMillis())
    } else if (saveMissing) {
        val newConversation = this.createObject(ConversationStorage::class.java, buildCacheKey(peerId, currentUserId))
        val jsonObject = JSONObject().apply {
            this.put("conversation", conversation.fields)
            this.replaceLastMessage(message.fields)
        }
        newConversation.setId(peerId)
        newConversation.setMyId(currentUserId)
        newConversation.setJsonData(jsonObject.toString())
        newConversation.setLastUpdateTime(System.currentTimeMillis())
        newConversation.setLastMessageDate(message.date)
        newConversation.setLastMessageId(message.messageId)
    }
}

fun Realm.saveMessage(message: Message, currentUserId: Int) {
    // Upsert keyed by message id, peer and account together.
    val savedMessage = findMessageByPeer(message.messageId, message.peerId, currentUserId)
    if (savedMessage == null) {
        val newMessage = this.createObject(MessageStorage::class.java, buildMixedKey(message.messageId, message.peerId, currentUserId))
        newMessage.jsonData = message.fields.toString()
        newMessage.id = message.messageId
        newMessage.myId = currentUserId
        newMessage.date = message.date
        newMessage.peerId = message.peerId
        newMessage.lastUpdateTime = System.currentTimeMillis()
    } else {
        savedMessage.jsonData = message.fields.toString()
        savedMessage.id = message.messageId
        savedMessage.myId = currentUserId
        savedMessage.date = message.date
        savedMessage.peerId = message.peerId
        savedMessage.lastUpdateTime = System.currentTimeMillis()
    }
}

fun Realm.deleteMessage(messageId: Int, currentUserId: Int) {
    // Matches by id and account only, deleting just the first row found.
    this.where(MessageStorage::class.java)
            .equalTo("id", messageId)
            .and()
            .equalTo("myId", currentUserId).findFirst()?.deleteFromRealm()
}

fun Realm.deleteConversation(peerId: Long, currentUserId: Int) {
    this.findConversation(peerId, currentUserId)?.deleteFromRealm()
}

fun Realm.deleteMessages(peerId: Long, currentUserId: Int) {
    this.where(MessageStorage::class.java)
            .equalTo("peerId", peerId)
            .and()
            .equalTo("myId", currentUserId).findAll()?.deleteAllFromRealm()
}

fun Realm.showMessagesNotification(context: Context?, peerId: Long, closeRealm: Boolean) {
    fun closeRealmIfNeeded() {
        if (closeRealm && !isClosed)
            close()
    }
    // Even without a context, the Realm is still closed when requested.
    if (context == null) {
        closeRealmIfNeeded()
        return
    }
    // Returns at most 6 unread incoming messages, newest first, plus the full unread count.
    val unreadMessagesF = getUnreadMessages(peerId, APIManager.getUserId(), 6)
    val messages = unreadMessagesF.first
    val lastMessage = messages.firstOrNull()
    if (lastMessage != null) {
        // Returns early when a notification for this newest message was already handled.
        if (NotificationHelper.isDuplicateNotification(peerId, lastMessage.messageId)) {
            closeRealmIfNeeded()
            return
        }
        val conversation = findConversation(peerId, APIManager.getUserId())
        val lastViewedMessageId = conversation?.getLastViewedMessageId()
        // Returns early when the conversation was already viewed up to this message.
        if (lastViewedMessageId != null && lastViewedMessageId >= lastMessage.messageId) {
            closeRealmIfNeeded()
            return
        }

        val usersMap = HashMap<Int, User>()
        val groupsMap = HashMap<Int, Group>()

        collectMessageSenders(
                messages,
                usersMap,
                groupsMap,
                ArrayList(), ArrayList()
        )
        // Every Realm read this method needs (unread messages, the conversation, the message
        // owners) must finish above this point. When closeRealm is set, the Realm is closed here
        // and the coroutine below cannot use it.
        closeRealmIfNeeded()

        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.IO) {
                // The transaction opens its own Realm instead of reusing the receiver, which may
                // already be closed.
                RealmDatabaseManager.runTransaction({
                    // Recording the message as viewed makes a later call for the same newest
                    // message return at the lastViewedMessageId check.
                    it.markViewed(lastMessage.messageId, peerId, APIManager.getUserId())
                }, {
                    Log.i("ConversationsExt", "Success showMessagesNotification")
                }, {
                    Log.e("ConversationsExt", "Error showMessagesNotification: " + it.message)
                })
            }
            NotificationHelper.showMessageNotification(
                    context,
                    peerId,
                    null,
                    unreadMessagesF,
                    lastMessage.date,
                    usersMap,
                    groupsMap
            )
        }

    } else {
        // With no unread incoming messages left, any notification for this peer is removed.
        closeRealmIfNeeded()
        NotificationHelper.cancelConversationNotification(context, peerId)
    }
}
