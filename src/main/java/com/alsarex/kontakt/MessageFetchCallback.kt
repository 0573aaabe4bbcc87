/*
 * Handles the reply to a request for one message by id. The first returned message is stored and,
 * if newer, becomes the conversation's last message. Its notification object-cache entry is then
 * removed, an event for an own or someone else's message is posted, and a notification is
 * dispatched. If the reply has no items or the request fails, only the cache entry is removed and
 * the notification is dispatched with the constructor timestamp instead of the message's date.
 */
package com.alsarex.kontakt

import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.data.NotificationHelper
import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveMessage
import app.kontakt.extensions.updateLastMessageIfNewer
import io.realm.Realm
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MessageFetchCallback(
    private val app: App,
    private val messageId: Int,
    private val peerId: Int,
    private val dispatchId: Long,
    private val userId: Int,
    private val timestamp: Long
) : VKApiCallback<com.alsarex.kontakt.vk.api.model.VKApiMessagesResponse> {
    override fun success(result: com.alsarex.kontakt.vk.api.model.VKApiMessagesResponse) {
        // Only the first item is used; any further items are ignored.
        val firstMessageResponse: com.alsarex.kontakt.model.Message? =
            result.items.firstOrNull()
        if (firstMessageResponse != null) {
            // With a message present, storing, cache removal, the event and the notification all
            // run later in a coroutine on ioScope, so success returns before any of them happen.
            app.ioScope.launch {
                val transaction: Realm.Transaction = Realm.Transaction { realm: Realm ->
                    realm.saveMessage(
                        firstMessageResponse, peerId
                    )
                    realm.updateLastMessageIfNewer(
                        firstMessageResponse, peerId
                    )
                }
                val onSuccess: Function0<Unit> = {
                    android.util.Log.i(
                        "Application",
                        "Success getMessageById"
                    )
                }
                val onError: Function1<Throwable, Unit> = { error: Throwable ->
                    android.util.Log.e(
                        "Application",
                        "Error getMessageById: " + error.message
                    )
                }
                // The message is stored before anyone is notified about it
                withContext(
                    app.ioDispatcher
                ) {
                    RealmDatabaseManager.runTransaction(
                        transaction,
                        onSuccess,
                        onError,
                    )
                }
                NotificationHelper.getObjectCache().remove(messageId)
                // isOut chooses the event: true posts MessageCreatedByMeEvent and false posts
                // MessageCreatedByOthersEvent, each sent through the default EventBus.
                if (firstMessageResponse.isOut) {
                    org.greenrobot.eventbus.EventBus.getDefault()
                        .post(com.alsarex.kontakt.events.MessageCreatedByMeEvent(firstMessageResponse))
                } else {
                    org.greenrobot.eventbus.EventBus.getDefault()
                        .post(com.alsarex.kontakt.events.MessageCreatedByOthersEvent(firstMessageResponse))
                }
                // Uses the fetched message's date instead of the constructor timestamp.
                app.dispatchNotification(
                    peerId, dispatchId, userId, firstMessageResponse.date, false
                )
            }
        } else {
            // For example, an empty items list skips the coroutine: the cache entry is removed and
            // the notification is dispatched at once with the constructor timestamp.
            NotificationHelper.getObjectCache().remove(messageId)
            app.dispatchNotification(
                peerId,
                dispatchId,
                userId,
                timestamp,
                false
            )
        }
    }

    override fun fail(error: VKApiExecutionException) {
        // A null error message is logged as an empty string.
        android.util.Log.e("Application", error.message ?: "")
        NotificationHelper.getObjectCache().remove(messageId)
        app.dispatchNotification(peerId, dispatchId, userId, timestamp, false)
    }
}
