/*
 * Stores a history response for the current user in one Realm transaction, with the outcome
 * reported through the flag-change loggers. saveToRealm either updates only the last message or
 * saves the full conversation. After that, it saves the message itself and every profile and group
 * value in the response.
 */
package com.alsarex.kontakt

import api.APIManager
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse
import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveConversationWithMessage
import app.kontakt.extensions.saveGroup
import app.kontakt.extensions.saveMessage
import app.kontakt.extensions.saveUser
import app.kontakt.extensions.updateLastMessage
import io.realm.Realm

/**
 * Вызывается в фоновом потоке!
 * Сохраняет историю в Realm Database
 */
internal fun saveHistoryRealmTask(conversation: Conversation?, message: Message, response: VKApiMessagesHistoryResponse) {
    RealmDatabaseManager.runTransaction(
            {
                saveToRealm(conversation, message, response, it)
            }, SetFlagSuccessLogger, SetFlagErrorLogger)
}

internal fun saveToRealm(conversation: Conversation?, message: Message, response: VKApiMessagesHistoryResponse, realm: Realm) {
    when (conversation) {
        // With no conversation in the response, only the existing dialog's last message is
        // changed.
        null -> realm.updateLastMessage(message, APIManager.userId)
        else -> {
            // A missing peer falls back to peer id 0, so conversation.peer == null passes 0L.
            realm.saveConversationWithMessage(false, conversation, message, conversation.peer?.peerId
                    ?: 0L, APIManager.userId)
        }
    }
    realm.saveMessage(message, APIManager.userId)
    // Only the map values are saved; the keys are ignored.
    response.profiles.forEach { realm.saveUser(it.value, APIManager.userId) }
    response.groups.forEach { realm.saveGroup(it.value, APIManager.userId) }
}
