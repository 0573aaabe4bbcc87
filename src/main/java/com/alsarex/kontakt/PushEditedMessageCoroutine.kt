/*
 * Applies an edited message that the caller already has, with no API fetch. It saves the message
 * and updates the last message in one Realm transaction on the IO dispatcher, then may notify and
 * posts a MessageEditedEvent, suspending until the IO block returns.
 */
package com.alsarex.kontakt

import android.util.Log

import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveMessage
import app.kontakt.extensions.updateLastMessage

import org.greenrobot.eventbus.EventBus

import com.alsarex.kontakt.events.MessageEditedEvent
import com.alsarex.kontakt.model.Message

import kotlinx.coroutines.withContext

internal suspend fun pushEditedMessage(
    app: App,
    message: Message,
    userId: Int,
) {
    withContext(app.ioDispatcher) {
        RealmDatabaseManager.runTransaction(
            { realm ->
                realm.saveMessage(message = message, currentUserId = userId)
                realm.updateLastMessage(message, userId)
            },
            { Log.i("Application", "Success handleEditedMessageWithUpdate") },
            {
                Log.e(
                    "Application",
                    "Error handleEditedMessageWithUpdate: " + it.message
                )
            }
        )
    }
    // Notifications are raised only for incoming messages, while the event is posted for both
    // directions.
    if (!message.isOut)
        // updateTime serves as the notification timestamp.
        app.dispatchNotification(
            currentUserId = userId,
            peerId = message.peerId,
            fromId = message.fromId,
            messageTimestamp = message.updateTime,
            fromApi = true,
        )
    EventBus.getDefault().post(MessageEditedEvent(message))
}
