package com.alsarex.kontakt

import com.alsarex.kontakt.model.Message
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.showMessagesNotification
import io.realm.Realm
import kotlinx.coroutines.withContext

/**
 * Обновляет last_message и уведомления
 */
internal suspend fun deleteMessageCoroutine(app: App, conversationId: Long, message: Message) {
    // The Realm write finishes on app.ioDispatcher before the notification reads the database.
    withContext(app.ioDispatcher) {
        deleteMessageRealmTask(message)
    }
    val realm: Realm = openDefaultRealm()
    showMessagesNotification(realm, app.applicationContext, conversationId, true)
}
