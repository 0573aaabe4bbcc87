/*
 * Handles taps on push-notification action buttons. onReceive routes each broadcast by the prefix
 * of its action string to one of four requests: a friend removal, a friend addition, a comment
 * like or a post like. It reads the target ids, plus the notification's own id, tag and summary
 * id/tag, from intent extras. Each request runs asynchronously through FriendsApi or LikesApi with
 * a VKApiCallback, and only its success path calls NotificationHelper.cancelNotification; failures
 * are just logged. A broadcast with a null or empty action, an unmatched prefix or a missing
 * required extra does nothing.
 */
package com.alsarex.kontakt.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.data.NotificationHelper
import app.vk.api.FriendsApi
import app.vk.api.LikesApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.vk.api.model.VKApiLikesResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class PushActionReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "PushActionReceiver"
    }

    /**
     * Branches are tried top to bottom and the first matching prefix wins. Matching uses
     * startsWith, so an action like "frnd_hd" followed by any suffix still lands in the first
     * friend branch.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when {
            // A null action makes the safe call yield null, which the elvis turns into true, so
            // null and empty actions both return here. This guard is why the later !! on
            // intent.action cannot throw.
            intent.action?.isEmpty() ?: true -> return
            intent.action!!.startsWith("frnd_hd") -> {
                when {
                    // Only the user id and notification id are required. If either is absent the
                    // inner when has no else branch, so the broadcast is dropped without any log
                    // line.
                    intent.hasExtra("com.alsarex.kontakt.notification_user_id") &&
                            intent.hasExtra("com.alsarex.kontakt.notification_id") -> {
                        // hasExtra was checked just above, so the 0 default is returned only if
                        // the extra was stored as a type other than Int.
                        val userId: Int
                                = intent.getIntExtra("com.alsarex.kontakt.notification_user_id", 0)
                        val notificationId: Int
                                = intent.getIntExtra("com.alsarex.kontakt.notification_id", 0)

                        // Tag and summary extras are optional: a missing tag or summary tag
                        // arrives as null and a missing summary id as 0, and they are passed to
                        // cancelNotification unchanged.
                        val notificationTag = intent.getStringExtra("notification_tag")
                        val notificailonParentId: Int
                                = intent.getIntExtra("notification_summary_id", 0)
                        val notificailonParentTag = intent.getStringExtra("notification_summary_tag")
                        // The callback captures context and the notification identifiers, so the
                        // notification is cleared only after the server call reports success; on
                        // failure it stays visible for another tap.
                        FriendsApi.deleteFriend(userId, object : VKApiCallback<Boolean> {
                            override fun fail(error: VKApiExecutionException) {
                                Log.e(TAG, error.toString())
                            }

                            // The returned Boolean is not read here, so any success callback
                            // clears the notification.
                            override fun success(result: Boolean) {
                                NotificationHelper.cancelNotification(
                                    context, notificationTag, notificationId,
                                    notificailonParentTag, notificailonParentId
                                )
                            }
                        })
                    }
                }
            }
            // Uses the same extras as the removal branch; only the API call and the success check
            // differ.
            intent.action!!.startsWith("frnd_dd") -> {
                when {
                    intent.hasExtra("com.alsarex.kontakt.notification_user_id") &&
                            intent.hasExtra("com.alsarex.kontakt.notification_id") -> {
                        val userId: Int
                                = intent.getIntExtra("com.alsarex.kontakt.notification_user_id", 0)
                        val notificationId: Int
                                = intent.getIntExtra("com.alsarex.kontakt.notification_id", 0)

                        val notificationTag = intent.getStringExtra("notification_tag")
                        val notificailonParentId: Int
                                = intent.getIntExtra("notification_summary_id", 0)
                        val notificailonParentTag = intent.getStringExtra("notification_summary_tag")
                        FriendsApi.addFriend(userId, callback = object : VKApiCallback<Boolean> {
                            override fun fail(error: VKApiExecutionException) {
                                Log.e(TAG, error.toString())
                            }

                            override fun success(result: Boolean) {
                                // A success that returns false counts as not done: the
                                // notification is kept and only a log line is written.
                                if (result) {
                                    NotificationHelper.cancelNotification(
                                        context, notificationTag, notificationId,
                                        notificailonParentTag, notificailonParentId
                                    )
                                } else {
                                    Log.e(TAG, "Add: False")
                                }
                            }
                        })
                    }
                }
            }
            intent.action!!.startsWith("cmt_lk") -> {
                when {
                    // Five extras are required here, one more than the post branch, because the
                    // liked comment is identified by the reply id extra.
                    intent.hasExtra("com.alsarex.kontakt.notification_reply_id") &&
                            intent.hasExtra("com.alsarex.kontakt.notification_item_id") &&
                            intent.hasExtra("com.alsarex.kontakt.notification_owner_id") &&
                            intent.hasExtra("com.alsarex.kontakt.notification_type") &&
                            intent.hasExtra("com.alsarex.kontakt.notification_id") -> {
                        val commentId: Int
                                = intent.getIntExtra("com.alsarex.kontakt.notification_reply_id", 0)
                        val itemId: Int
                                = intent.getIntExtra("com.alsarex.kontakt.notification_item_id", 0)
                        val ownerId: Int
                                = intent.getIntExtra("com.alsarex.kontakt.notification_owner_id", 0)
                        val type: String?
                                = intent.getStringExtra("com.alsarex.kontakt.notification_type")
                        val notificationId: Int
                                = intent.getIntExtra("com.alsarex.kontakt.notification_id", 0)

                        val notificationTag = intent.getStringExtra("notification_tag")
                        val notificailonParentId: Int
                                = intent.getIntExtra("notification_summary_id", 0)
                        val notificailonParentTag = intent.getStringExtra("notification_summary_tag")

                        // The reply id and owner id identify the liked object. The third argument
                        // is true here and false in the post branch, which is the only other
                        // difference between the two like calls.
                        LikesApi.addOrDeleteLike(true, type, true,
                                commentId, ownerId, "",
                                object : VKApiCallback<VKApiLikesResponse> {
                                    override fun success(result: VKApiLikesResponse) {
                                        NotificationHelper.cancelNotification(
                                            context, notificationTag, notificationId,
                                            notificailonParentTag, notificailonParentId
                                        )
                                    }

                                    override fun fail(error: VKApiExecutionException) {
                                        // Falls back to the localized generic error text when the
                                        // exception carries no message.
                                        Log.e(TAG, error.message ?: context.getString(R.string.an_error_occurred))
                                    }
                                })
                    }
                }
            }
            // Works like the comment branch but passes the item id as the liked object, and no
            // reply id is required.
            intent.action!!.startsWith("pst_lk") -> {
                when {
                    intent.hasExtra("com.alsarex.kontakt.notification_item_id") &&
                            intent.hasExtra("com.alsarex.kontakt.notification_owner_id") &&
                            intent.hasExtra("com.alsarex.kontakt.notification_type") &&
                            intent.hasExtra("com.alsarex.kontakt.notification_id") -> {
                        val itemId: Int
                                = intent.getIntExtra("com.alsarex.kontakt.notification_item_id", 0)
                        val ownerId: Int
                                = intent.getIntExtra("com.alsarex.kontakt.notification_owner_id", 0)
                        val type: String?
                                = intent.getStringExtra("com.alsarex.kontakt.notification_type")
                        val notificationId: Int
                                = intent.getIntExtra("com.alsarex.kontakt.notification_id", 0)

                        val notificationTag = intent.getStringExtra("notification_tag")
                        val notificailonParentId: Int
                                = intent.getIntExtra("notification_summary_id", 0)
                        val notificailonParentTag = intent.getStringExtra("notification_summary_tag")

                        LikesApi.addOrDeleteLike(true, type, false,
                                itemId, ownerId, "",
                                object : VKApiCallback<VKApiLikesResponse> {
                                    override fun success(result: VKApiLikesResponse) {
                                        NotificationHelper.cancelNotification(
                                            context, notificationTag, notificationId,
                                            notificailonParentTag, notificailonParentId
                                        )
                                    }

                                    override fun fail(error: VKApiExecutionException) {
                                        Log.e(TAG, error.message ?: context.getString(R.string.an_error_occurred))
                                    }
                                })
                    }
                }
            }
        }
    }
}
