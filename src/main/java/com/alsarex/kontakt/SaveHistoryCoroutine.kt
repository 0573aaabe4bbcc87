/*
 * Saves a fetched last message, its conversation and the related profiles and groups on the IO
 * dispatcher. After that, it refreshes the conversation's message notification from the default
 * Realm.
 */
package com.alsarex.kontakt

import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.showMessagesNotification
import io.realm.Realm
import kotlinx.coroutines.withContext

/**
 * Сохраняет последнее сообщение диалога и обновляет уведомления
 */
internal suspend fun saveHistoryCoroutine(app: App, conversationId: Long, conversation: Conversation?, message: Message, response: VKApiMessagesHistoryResponse) {
    // The write runs on the IO dispatcher, and the notification step below waits for it to return.
    withContext(app.ioDispatcher) {
        saveHistoryRealmTask(conversation, message, response)
    }
    val realm: Realm = openDefaultRealm()
    realm.showMessagesNotification(app.applicationContext, conversationId, true)
}
