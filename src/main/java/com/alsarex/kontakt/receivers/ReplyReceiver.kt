/*
 * Handles replies typed straight into notifications. It reads the reply text from the RemoteInput
 * results, then picks a branch by the intent action prefix: a direct message, a reply to a
 * comment, or a comment on a post, photo or video. Each branch reads its extras only after
 * checking that they are present, then passes the text to an API call with a callback. The
 * notification and its summary are dismissed only from a success callback, so a failed send leaves
 * them showing. A sent message is also written to the Realm database before its notification is
 * cancelled.
 */
package com.alsarex.kontakt.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.RemoteInput
import api.APIManager
import app.data.NotificationHelper
import app.data.RealmDatabaseManager
import app.kontakt.extensions.randomInRange
import app.kontakt.extensions.saveMessage
import app.kontakt.extensions.updateLastMessage
import app.vk.api.MessagesApi
import com.alsarex.kontakt.vk.api.model.VKApiSendMessageResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReplyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent) {
        // getResultsFromIntent returns null when the intent carries no typed input, and then
        // nothing is done.
        val remoteInput = RemoteInput.getResultsFromIntent(intent) ?: return
        val replyMessage = remoteInput.getString("txt_rpl_msg")
        // A missing or empty reply ends here, so no blank message or comment is ever sent.
        if (replyMessage == null || replyMessage.isEmpty()) return
        val action = intent.action
        if (action == null || action.isEmpty()) return
        // Only the prefix is matched, so any text after "rpl_msg", "rpl_cmt" or "rpl_pst" does not
        // change the branch.
        if (action.startsWith("rpl_msg")) {
            if (intent.hasExtra("com.alsarex.kontakt.notification_peer_id") &&
                intent.hasExtra("com.alsarex.kontakt.notification_id")) {
                // The peer id is read as a Long and the notification id as an Int, so the sender
                // must have stored the extras with those types.
                val messageReplyPeerID = intent.getLongExtra("com.alsarex.kontakt.notification_peer_id", 0)
                val messageReplyNotificationID = intent.getIntExtra("com.alsarex.kontakt.notification_id", 0)
                val notificationTag = intent.getStringExtra("notification_tag")
                val notificationSummaryID = intent.getIntExtra("notification_summary_id", 0)
                val notificationSummaryTag = intent.getStringExtra("notification_summary_tag")
                val rnd = (1..Integer.MAX_VALUE).randomInRange()
                val userId = APIManager.getUserId()
                val sendMessageListener = object : VKApiCallback<VKApiSendMessageResponse> {
                    override fun success(result: VKApiSendMessageResponse) {
                        // A response without a message returns quietly: nothing is saved and the
                        // notification stays visible.
                        val message = result.message ?: return
                        // A null context skips both the database write and the cancel, since
                        // NotificationHelper needs a context.
                        if (context != null) {
                            // withContext suspends this IO coroutine until the Main block returns,
                            // so the cancel on the next step runs after runTransaction has been
                            // called.
                            CoroutineScope(Dispatchers.IO).launch {
                                withContext(Dispatchers.Main) {
                                    // Both the saved message and the conversation's last message
                                    // are tied to the user id read from APIManager.
                                    RealmDatabaseManager.runTransaction({ realm ->
                                        realm.saveMessage(message, APIManager.getUserId())
                                        realm.updateLastMessage(message, APIManager.getUserId())
                                    }, {
                                        Log.e(TAG, "ACTION_REPLY_MESSAGE Success")
                                    }, {
                                        Log.e(TAG, "ACTION_REPLY_MESSAGE Error")
                                    })
                                }
                                NotificationHelper.cancelNotification(context, notificationTag, messageReplyNotificationID, notificationSummaryTag, notificationSummaryID)
                            }
                        }
                    }

                    override fun fail(error: VKApiExecutionException) {
                        Log.e(TAG, error.toString())
                    }
                }

                // With edit = false this sends a new message to the peer, using rnd as the second
                // argument.
                MessagesApi.sendOrEditMessage(userId, rnd, messageReplyPeerID, replyMessage, edit = false, callback = sendMessageListener)
            }
        } else if (action.startsWith("rpl_cmt")) {
            if (intent.hasExtra("com.alsarex.kontakt.notification_item_id") &&
                intent.hasExtra("com.alsarex.kontakt.notification_owner_id") &&
                intent.hasExtra("com.alsarex.kontakt.notification_type") &&
                intent.hasExtra("com.alsarex.kontakt.notification_id") &&
                intent.hasExtra("com.alsarex.kontakt.notification_reply_id")) {
                val replyId = intent.getIntExtra("com.alsarex.kontakt.notification_reply_id", 0)
                val itemId = intent.getIntExtra("com.alsarex.kontakt.notification_item_id", 0)
                val ownerId = intent.getIntExtra("com.alsarex.kontakt.notification_owner_id", 0)
                val type = intent.getStringExtra("com.alsarex.kontakt.notification_type")
                val notificationId = intent.getIntExtra("com.alsarex.kontakt.notification_id", 0)
                val notificationTag = intent.getStringExtra("notification_tag")
                val notificationSummaryID = intent.getIntExtra("notification_summary_id", 0)
                val notificationSummaryTag = intent.getStringExtra("notification_summary_tag")

                // Maps the notification type to the item type the reply is created for
                val notificationType = if (type != null) when {
                    type.contains("photo") -> {
                        "photo"
                    }
                    type.contains("video") -> {
                        "video"
                    }
                    type.contains("post") ||
                            type == "comment" -> {
                        "post"
                    }
                    else -> {
                        ""
                    }
                } else ""
                // An empty mapped type matches no case, so the reply is dropped and the
                // notification remains.
                when (notificationType) {
                    "post", "photo", "video" -> {
                        val createReplyListener = object : VKApiCallback<Int> {
                            override fun success(result: Int) {
                                // The notification is only cancelled when the comment was created
                                // and a context exists.
                                context?.let { NotificationHelper.cancelNotification(it, notificationTag, notificationId, notificationSummaryTag, notificationSummaryID) }
                            }

                            // Failures are ignored without logging, so the notification stays up
                            // with no trace in the log.
                            override fun fail(error: VKApiExecutionException) {
                            }
                        }

                        // Passing replyId as replyToCommentId attaches the new comment to the
                        // comment from the notification, under the mapped item type.
                        APIManager.sendComment(replyMessage, itemId = itemId, ownerId = ownerId, replyToCommentId = replyId, type = notificationType, accessKey = null, callback = createReplyListener)
                    }
                }
            }
        } else if (action.startsWith("rpl_pst")) {
            if (intent.hasExtra("com.alsarex.kontakt.notification_item_id") &&
                intent.hasExtra("com.alsarex.kontakt.notification_owner_id") &&
                intent.hasExtra("com.alsarex.kontakt.notification_type") &&
                intent.hasExtra("com.alsarex.kontakt.notification_id")) {
                val itemId = intent.getIntExtra("com.alsarex.kontakt.notification_item_id", 0)
                val ownerId = intent.getIntExtra("com.alsarex.kontakt.notification_owner_id", 0)
                val notificationType = intent.getStringExtra("com.alsarex.kontakt.notification_type")
                val notificationId = intent.getIntExtra("com.alsarex.kontakt.notification_id", 0)
                val notificationTag = intent.getStringExtra("notification_tag")
                val notificationSummaryID = intent.getIntExtra("notification_summary_id", 0)
                val notificationSummaryTag = intent.getStringExtra("notification_summary_tag")
                // Here the raw type must equal "post", "photo" or "video" exactly. Unlike the
                // comment branch there is no substring mapping, so any other value or null sends
                // nothing.
                when (notificationType) {
                    "post", "photo", "video" -> {
                        val createReplyListener = object : VKApiCallback<Int> {
                            override fun success(result: Int) {
                                context?.let { NotificationHelper.cancelNotification(it, notificationTag, notificationId, notificationSummaryTag, notificationSummaryID) }
                            }

                            override fun fail(error: VKApiExecutionException) {
                                Log.e(TAG, error.toString())
                            }
                        }

                        // No replyToCommentId is passed, so the text is posted as a comment on the
                        // item itself.
                        APIManager.sendComment(replyMessage, itemId = itemId, ownerId = ownerId, type = notificationType, accessKey = null, callback = createReplyListener)
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Log tag shared by every Log.e call in this receiver, including the success message on
         * the message branch.
         */
        const val TAG = "ReplyReceiver"
    }
}
