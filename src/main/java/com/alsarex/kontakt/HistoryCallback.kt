/*
 * Handles the response to a message-history request for one peer. If the response has a message,
 * the first one is saved along with its first conversation and all returned profiles and groups.
 * If it has none, the peer's stored conversation and messages are deleted. Each path launches a
 * coroutine on the app's I/O scope, runs a Realm transaction on the I/O dispatcher, and then
 * refreshes the peer's message notification. A failed request is only logged before the
 * notification is refreshed.
 */
package com.alsarex.kontakt

import android.util.Log
import api.APIManager
import app.data.RealmDatabaseManager
import app.kontakt.extensions.deleteConversation
import app.kontakt.extensions.deleteMessages
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.saveConversationWithMessage
import app.kontakt.extensions.saveGroup
import app.kontakt.extensions.saveMessage
import app.kontakt.extensions.saveUser
import app.kontakt.extensions.showMessagesNotification
import app.kontakt.extensions.updateLastMessage
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import io.realm.Realm
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryCallback(
    private val app: App,
    private val peerId: Long
) : VKApiCallback<VKApiMessagesHistoryResponse> {

    /**
     * Only the first item and the first conversation of the response are used, and any further
     * items are ignored.
     */
    override fun success(result: VKApiMessagesHistoryResponse) {
        val message = result.items.firstOrNull()
        // An empty item list leads to deleting the peer's stored conversation and messages instead
        // of saving anything.
        if (message != null) {
            val conversation = result.conversations.firstOrNull()
            app.ioScope.launch {
                withContext(app.ioDispatcher) {
                    RealmDatabaseManager.runTransaction(
                        { realm -> saveHistory(message, conversation, result, realm) },
                        { Log.i("Application", "Success onMessageSetFlagEvent") },
                        { e -> Log.e("Application", "Error onMessageSetFlagEvent: " + e.message) }
                    )
                }
                // This runs after the withContext block returns, back on the launched coroutine's
                // own context.
                openDefaultRealm().showMessagesNotification(app.applicationContext, peerId, true)
            }
        } else {
            app.ioScope.launch {
                withContext(app.ioDispatcher) {
                    RealmDatabaseManager.runTransaction(
                        { realm -> deleteDialog(peerId, realm) },
                        { Log.i("Application", "Success deleteDialogFromRealm") },
                        { e -> Log.e("Application", "Error deleteDialogFromRealm: " + e.message) }
                    )
                }
                openDefaultRealm().showMessagesNotification(app.applicationContext, peerId, true)
            }
        }
    }

    override fun fail(error: VKApiExecutionException) {
        Log.e("Application", error.message ?: error.toString())
        // No coroutine or dispatcher switch is used here, so the Realm is opened on whatever
        // thread calls fail.
        openDefaultRealm().showMessagesNotification(app.applicationContext, peerId, true)
    }
}

private fun saveHistory(
    message: Message,
    conversation: Conversation?,
    response: VKApiMessagesHistoryResponse,
    realm: Realm
) {
    realm.saveMessage(message, APIManager.userId)
    if (conversation != null) {
        // A conversation with no peer falls back to peerId 0, not to the peer this callback was
        // created for.
        val peerId = conversation.peer?.peerId ?: 0L
        realm.saveConversationWithMessage(false, conversation, message, peerId, APIManager.userId)
    } else {
        // Without a conversation, the message is applied through updateLastMessage instead.
        realm.updateLastMessage(message, APIManager.userId)
    }
    // Only the map values are saved, and the keys are not used.
    response.profiles.forEach { realm.saveUser(it.value, APIManager.userId) }
    response.groups.forEach { realm.saveGroup(it.value, APIManager.userId) }
}

private fun deleteDialog(peerId: Long, realm: Realm) {
    // The conversation and its messages are removed within the same transaction, so both deletions
    // share its outcome.
    realm.deleteConversation(peerId, APIManager.userId)
    realm.deleteMessages(peerId, APIManager.userId)
}
