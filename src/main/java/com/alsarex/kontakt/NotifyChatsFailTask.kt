/*
 * Marks a message as viewed for the current user in a transaction on the IO dispatcher. It then
 * shows the chat's message notification from the supplied messages pair and timestamp, with no
 * user or group data.
 */
package com.alsarex.kontakt

import api.APIManager
import com.alsarex.kontakt.model.Message
import app.data.NotificationHelper
import app.data.RealmDatabaseManager
import app.kontakt.extensions.markViewed
import kotlinx.coroutines.withContext

class NotifyChatsFailTask(
    private val app: App,
    private val peerId: Long,
    private val messagesResult: Pair<List<Message>, Int>,
    private val timeStamp: Long,
    private val message: Message
) {
    /**
     * Must be called from a coroutine; the notification waits until the transaction call returns.
     */
    suspend fun execute() {
        withContext(app.ioDispatcher) {
            RealmDatabaseManager.runTransaction({ realm -> realm.markViewed(message.messageId, peerId, APIManager.getUserId()) }, null, null)
        }
        // The third parameter is left at its default value
        NotificationHelper.showMessageNotification(
            app,
            peerId,
            lastMessagesPair = messagesResult,
            timestamp = timeStamp,
            users = null,
            groups = null
        )
    }

}
