/*
 * Removes a conversation's local data on the IO dispatcher, then refreshes that conversation's
 * message notification from a newly opened default Realm.
 */
package com.alsarex.kontakt

import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.showMessagesNotification
import io.realm.Realm
import kotlinx.coroutines.withContext

/**
 * Удаляет диалог и его сообщения и обновляет пуш-уведомления
 */
internal suspend fun deleteDialogCoroutine(app: App, conversationId: Long) {
    // The notification step below waits until this deletion call returns.
    withContext(app.ioDispatcher) {
        deleteDialogRealmTask(conversationId)
    }
    val realm: Realm = openDefaultRealm()
    realm.showMessagesNotification(app.applicationContext, conversationId, true)
}
