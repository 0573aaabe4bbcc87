/*
 * Handles the API response for a message fetched after an edit: the first returned message is
 * saved and set as its chat's last message in one transaction on the IO dispatcher. A notification
 * is then dispatched for incoming messages only, and a MessageEditedEvent is posted. Both steps
 * come after the transaction call returns.
 */
package com.alsarex.kontakt

import android.util.Log
import org.greenrobot.eventbus.EventBus
import com.alsarex.kontakt.events.MessageEditedEvent
import com.alsarex.kontakt.model.LongPollUpdate
import com.alsarex.kontakt.vk.api.model.VKApiMessagesResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveMessage
import app.kontakt.extensions.updateLastMessage
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditedMessageCallback(
    private val app: App,
    private val accountId: Int,
    private val update: LongPollUpdate
) : VKApiCallback<VKApiMessagesResponse> {

    override fun fail(error: VKApiExecutionException) {
        // Failures are only logged; no notification or event follows.
        Log.e("Application", error.message ?: "Error")
    }

    override fun success(result: VKApiMessagesResponse) {
        // An empty items list ends here, with nothing saved, notified or posted.
        val message = result.items.firstOrNull() ?: return
        app.ioScope.launch {
            withContext(app.ioDispatcher) {
                // Copy to DB
                RealmDatabaseManager.runTransaction(
                    { realm ->
                        realm.saveMessage(message, accountId)
                        realm.updateLastMessage(message, accountId)
                    },
                    EditedMessageSuccessLogger,
                    EditedMessageErrorLogger
                )
            }

            // Skip dispatch for owner messages
            if (!message.isOut) {
                // Dispatch notification
                app.dispatchNotification(
                    accountId,
                    message.peerId,
                    message.fromId,
                    update.timeStamp,
                    true
                )
            }
            // Posted for both incoming and outgoing messages.
            EventBus.getDefault().post(MessageEditedEvent(message))
        }
    }

}
