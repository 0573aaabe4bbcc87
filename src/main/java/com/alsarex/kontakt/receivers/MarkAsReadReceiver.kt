/*
 * Handles the mark-as-read action from a message notification. For an action starting with rd_msg
 * that carries the message, peer and notification ids, it asks the messages API to mark the
 * message read. On success it records the read state in Realm and cancels the notification. On
 * error it only cancels the notification. Each Realm write runs in its own coroutine on the IO
 * dispatcher, and showMessagesNotification is called for the peer after the write.
 */
package com.alsarex.kontakt.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import api.APIManager

import app.data.NotificationHelper
import app.data.RealmDatabaseManager

import app.kontakt.extensions.markInRead
import app.kontakt.extensions.markOutRead
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.showMessagesNotification

import app.vk.api.MessagesApi

import com.vk.api.sdk.exceptions.VKApiExecutionException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MarkAsReadReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "MarkAsReadReceiver"
    }

    /**
     * Chooses markOutRead or markInRead by isOut and then calls showMessagesNotification for the
     * peer. It returns at once because all of the work is launched in a new coroutine.
     */
    fun saveChangesReadStateToRealm(
        context: Context, isOut: Boolean, messageId: Int, peerId: Long, myId: Int
    ) {
        // A fresh scope tied to no lifecycle: nothing here cancels it, and onReceive may return
        // before it finishes.
        CoroutineScope(Dispatchers.IO).launch {
            // The coroutine already runs on IO, so this switches no dispatcher.
            withContext(Dispatchers.IO) {
                // The success and error callbacks only log, so the notification call below runs in
                // both cases.
                RealmDatabaseManager.runTransaction({ realm ->
                    if (isOut) {
                        realm.markOutRead(messageId, peerId, myId)
                    } else {
                        realm.markInRead(messageId, peerId, myId)
                    }
                }, {
                    Log.i(TAG, "Success saveChangesReadStateToRealm")
                }, {
                    Log.e(TAG, "Error saveChangesReadStateToRealm")
                })
            }
            openDefaultRealm().showMessagesNotification(context, peerId, true)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A null or empty action is ignored. Any action with the rd_msg prefix matches, for
        // example "rd_msg_42".
        intent.action?.let { action ->
            if (action.isNotEmpty()) {
                when {
                    action.startsWith("rd_msg") -> {
                        // Only these three extras are required. The tag and summary extras are
                        // optional and read as null or 0 when absent.
                        if (intent.hasExtra("com.alsarex.kontakt.notification_message_id") &&
                            intent.hasExtra("com.alsarex.kontakt.notification_peer_id") &&
                            intent.hasExtra("com.alsarex.kontakt.notification_id")
                        ) {
                            // Presence is checked above, so a 0 default appears only if the extra
                            // holds a value of another type.
                            val messageId = intent.getIntExtra("com.alsarex.kontakt.notification_message_id", 0)
                            val peerId = intent.getLongExtra("com.alsarex.kontakt.notification_peer_id", 0)

                            val notificationId = intent.getIntExtra("com.alsarex.kontakt.notification_id", 0)
                            val notificationTag = intent.getStringExtra("notification_tag")
                            val summaryId = intent.getIntExtra("notification_summary_id", 0)
                            val summaryTag = intent.getStringExtra("notification_summary_tag")

                            // Local read state changes only in onSuccess. On error the
                            // notification is dismissed and Realm is left as it was.
                            MessagesApi.markAsRead(peerId, messageId, object : APIManager.ActionCallback() {
                                override fun onError(e: VKApiExecutionException?) {
                                    super.onError(e)
                                    NotificationHelper.cancelNotification(
                                        context,
                                        notificationTag,
                                        notificationId,
                                        summaryTag,
                                        summaryId
                                    )
                                }

                                override fun onSuccess() {
                                    // Every message read this way is first marked as
                                    // incoming-read.
                                    saveChangesReadStateToRealm(
                                        context, false, messageId,
                                        peerId, APIManager.getUserId()
                                    )

                                    // In the chat with oneself the message is outgoing as well
                                    if (peerId.toInt() == APIManager.getUserId()) {
                                        // Example: with peerId 12345 and user id 12345, both
                                        // markInRead and markOutRead run. Each call launches its
                                        // own coroutine, so the two writes have no fixed order.
                                        saveChangesReadStateToRealm(
                                            context, true, messageId,
                                            peerId, APIManager.getUserId()
                                        )
                                    }
                                    // Runs right after the writes are launched, not after they
                                    // finish.
                                    NotificationHelper.cancelNotification(
                                        context,
                                        notificationTag,
                                        notificationId,
                                        summaryTag,
                                        summaryId
                                    )
                                }
                            })
                        }
                    }
                }
            }
        }
    }
}
