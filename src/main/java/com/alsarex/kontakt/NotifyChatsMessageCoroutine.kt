/*
 * Marks one message as viewed in a Realm transaction on the app's IO dispatcher, then shows a
 * message notification for the peer with no user or group maps.
 */
package com.alsarex.kontakt

import api.APIManager
import com.alsarex.kontakt.model.Message
import app.data.NotificationHelper
import app.data.RealmDatabaseManager
import app.kontakt.extensions.markViewed
import kotlinx.coroutines.withContext

suspend fun notifyChatsMessageCoroutine(
    app: App,
    peerId: Long,
    pair: Pair<List<Message>, Int>,
    date: Long,
    message: Message
) {
    withContext(app.ioDispatcher) {
        RealmDatabaseManager.runTransaction({ realm ->
            realm.markViewed(
                messageId = message.messageId,
                peerId = peerId,
                currentUserId = APIManager.getUserId()
            )
        }, null, null)
    }
    // Reached only after withContext and runTransaction have returned, so the notification comes
    // after the mark, back on the caller's context.
    NotificationHelper.showMessageNotification(
        context = app,
        peerId = peerId,
        lastMessagesPair = pair,
        timestamp = date,
        users = null,
        groups = null
    )
}
