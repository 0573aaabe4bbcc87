/*
 * Processes the API response for a newly arrived message. It saves the first returned message and
 * updates the chat's last message only when newer, in one IO transaction. It then removes the
 * update's entry from the notification object cache, posts an event chosen by sender, and
 * dispatches a notification. The cache entry keyed by update.messageId is removed on every path:
 * empty result, API failure, and success after the transaction.
 */
package com.alsarex.kontakt

import org.greenrobot.eventbus.EventBus
import com.alsarex.kontakt.events.MessageCreatedByMeEvent
import com.alsarex.kontakt.events.MessageCreatedByOthersEvent
import com.alsarex.kontakt.model.LongPollUpdate
import com.alsarex.kontakt.vk.api.model.VKApiMessagesResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.data.NotificationHelper
import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveMessage
import app.kontakt.extensions.updateLastMessageIfNewer
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewMessageCallback(
    private val context: App,
    private val update: LongPollUpdate,
    private val accountId: Int
) : VKApiCallback<VKApiMessagesResponse> {


    override fun success(result: VKApiMessagesResponse) {
        // With no message in the result, the pending cache entry is still dropped before
        // returning.
        val message = result.items.firstOrNull() ?: run {
            NotificationHelper.getObjectCache().remove(update.messageId)
            return
        }
        context.ioScope.launch {
            withContext(context.ioDispatcher) {
                RealmDatabaseManager.runTransaction({ realm ->
                    realm.saveMessage(message, accountId)
                    realm.updateLastMessageIfNewer(message, accountId)
                }, LogSuccessAction, LogErrorAction)
            }

            NotificationHelper.getObjectCache().remove(update.messageId)

            // isOut selects MessageCreatedByMeEvent; otherwise MessageCreatedByOthersEvent is
            // posted.
            if (message.isOut) EventBus.getDefault().post(MessageCreatedByMeEvent(message)) else {
                EventBus.getDefault().post(MessageCreatedByOthersEvent(message))
            }

            // Dispatch notification
            context.dispatchNotification(
                accountId,
                message.peerId,
                message.fromId,
                update.timeStamp,
                false
            )
        }
    }

    /**
     * Failure only clears the cache entry; nothing is logged.
     */
    override fun fail(error: VKApiExecutionException) {
        NotificationHelper.getObjectCache().remove(update.messageId)
    }
}
