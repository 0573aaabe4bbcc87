/*
 * Fetches an edited message by id from the VK messages API and, on success, stores it locally and
 * announces it. The first returned item is saved and written as the conversation's last message in
 * one Realm transaction on the IO dispatcher. After that, incoming messages raise a notification,
 * and a MessageEditedEvent is posted on the default EventBus.
 */
package com.alsarex.kontakt

import android.util.Log

import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveMessage
import app.kontakt.extensions.updateLastMessage
import app.vk.api.MessagesApi

import org.greenrobot.eventbus.EventBus

import com.alsarex.kontakt.events.MessageEditedEvent
import com.alsarex.kontakt.vk.api.model.VKApiMessagesResponse

import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun pushEditedChatMessage(
    app: App,
    messageId: Int,
    userId: Int,
) {
    MessagesApi.getById(
        app.applicationContext,
        messageId,
        object : VKApiCallback<VKApiMessagesResponse> {
            override fun success(result: VKApiMessagesResponse) {
                // An empty result ends the callback with nothing saved, notified or posted.
                val message = result.items.firstOrNull() ?: return
                app.ioScope.launch {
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
                            },
                        )
                    }
                    // The user's own outgoing edits raise no notification, but the event below is
                    // posted in both cases.
                    if (!message.isOut)
                        // The edit time (updateTime) is passed as the notification timestamp.
                        app.dispatchNotification(
                            currentUserId = userId,
                            peerId = message.peerId,
                            fromId = message.fromId,
                            messageTimestamp = message.updateTime,
                            fromApi = true
                        )
                    EventBus.getDefault().post(MessageEditedEvent(message))
                }
            }

            // API failures are swallowed: nothing is logged, retried or posted.
            override fun fail(error: VKApiExecutionException) {}
        }
    )
}
