/*
 * Deletes chat messages from the local Realm store. The callback overload runs the deletion inside
 * a RealmDatabaseManager transaction and forwards the outcome to onSuccess or onError. The suspend
 * overload runs deleteMessageRealmTask on the app's IO dispatcher and then refreshes the
 * conversation's message notification.
 */
package com.alsarex.kontakt

import api.APIManager
import app.data.RealmDatabaseManager
import app.kontakt.extensions.deleteMessage
import io.realm.Realm
import com.alsarex.kontakt.model.Message
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.showMessagesNotification
import kotlinx.coroutines.withContext

internal fun deleteMessageCoroutine(
    messageId: Int,
    onSuccess: () -> Unit,
    onError: (Throwable) -> Unit,
) {
    RealmDatabaseManager.runTransaction(
        { realm -> deleteMessageFromRealm(messageId, realm) },
        onSuccess,
        onError,
    )
}

private fun deleteMessageFromRealm(
    messageId: Int,
    realm: Realm,
) {
    realm.deleteMessage(
        messageId = messageId,
        currentUserId = APIManager.getUserId(),
    )
}

/**
 * Обновляет last_message и уведомления
 */
internal suspend fun deleteMessageCoroutine(app: App, conversationId: Long, message: Message) {
    withContext(app.ioDispatcher) {
        deleteMessageRealmTask(message)
    }
    // Reached only after the IO block returns, so the notification is rebuilt after the deletion
    // step has finished.
    val realm: Realm = openDefaultRealm()
    realm.showMessagesNotification(app.applicationContext, conversationId, true)
}
