/*
 * Handles group-invitation notification actions. onReceive matches the action prefix to a join or
 * leave request through GroupsApi, using the group id and notification identifiers carried as
 * intent extras. Each request reports through an APIManager.ActionCallback. On success the
 * notification and its summary are cancelled through NotificationHelper; on error the failure is
 * logged, and the leave path also shows a short toast. Null or empty actions, unknown prefixes and
 * missing group or notification ids are ignored.
 */
package com.alsarex.kontakt.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import api.APIManager
import app.data.NotificationHelper
import app.vk.api.GroupsApi
import com.alsarex.kontakt.R
import com.vk.api.sdk.exceptions.VKApiExecutionException

class PushGroupReceiver : BroadcastReceiver() {

    /**
     * context is nullable in this override, so both success handlers and the leave error handler
     * check it before use. With a null context, a successful request leaves the notification in
     * place.
     */
    override fun onReceive(context: Context?, intent: Intent) {
        when {
            // Null and empty actions both return here, which keeps the following !! from throwing.
            intent.action?.isEmpty() ?: true -> return
            intent.action!!.startsWith("grp_jn") -> {
                when {
                    // The group id and notification id must both be present; otherwise no request
                    // is sent.
                    intent.hasExtra("com.alsarex.kontakt.notification_group_id") && intent.hasExtra("com.alsarex.kontakt.notification_id") -> {
                        val groupId: Int
                                = intent.getIntExtra("com.alsarex.kontakt.notification_group_id", 0)
                        val notificationId: Int
                                = intent.getIntExtra("com.alsarex.kontakt.notification_id", 0)

                        // A missing tag is passed on as null and a missing summary id as 0.
                        val notificationTag = intent.getStringExtra("notification_tag")
                        val notificailonParentId: Int
                                = intent.getIntExtra("notification_summary_id", 0)
                        val notificailonParentTag = intent.getStringExtra("notification_summary_tag")
                        GroupsApi.join(groupId,
                            callback = object : APIManager.ActionCallback() {
                                override fun onSuccess() {
                                    if (context != null)
                                        NotificationHelper.cancelNotification(
                                            context,
                                            notificationTag,
                                            notificationId,
                                            notificailonParentTag,
                                            notificailonParentId
                                        )
                                }

                                // Join failures are only logged: the user sees no toast and the
                                // notification stays.
                                override fun onError(e: VKApiExecutionException?) {
                                    Log.e("CommonUserAdapter", e.toString())
                                }
                            })
                    }
                }
            }
            // The "grp_rjct" prefix is routed to GroupsApi.leave for the given group id.
            intent.action!!.startsWith("grp_rjct") -> {
                when {
                    intent.hasExtra("com.alsarex.kontakt.notification_group_id") && intent.hasExtra("com.alsarex.kontakt.notification_id") -> {
                        val groupId: Int
                                = intent.getIntExtra("com.alsarex.kontakt.notification_group_id", 0)
                        val notificationId: Int
                                = intent.getIntExtra("com.alsarex.kontakt.notification_id", 0)

                        val notificationTag = intent.getStringExtra("notification_tag")
                        val notificailonParentId: Int
                                = intent.getIntExtra("notification_summary_id", 0)
                        val notificailonParentTag = intent.getStringExtra("notification_summary_tag")
                        GroupsApi.leave(groupId,
                            object : APIManager.ActionCallback() {
                                override fun onSuccess() {
                                    if (context != null)
                                        NotificationHelper.cancelNotification(
                                            context,
                                            notificationTag,
                                            notificationId,
                                            notificailonParentTag,
                                            notificailonParentId
                                        )
                                }

                                override fun onError(e: VKApiExecutionException?) {
                                    Log.e("CommonUserAdapter", e.toString())
                                    // Toast.makeText needs a context, so the toast is skipped when
                                    // none was delivered.
                                    if (context != null)
                                        Toast.makeText(context, context.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                                }
                            })
                    }
                }
            }
        }
    }
}
