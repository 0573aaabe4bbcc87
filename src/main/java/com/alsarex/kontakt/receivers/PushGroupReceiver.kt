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
import yg.g_2

class PushGroupReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent) {
        when {
            intent.action?.isEmpty() ?: true -> return
            g_2.F(intent.action!!, "grp_jn", false, 2, null) -> {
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

                                override fun onError(e: VKApiExecutionException?) {
                                    Log.e("CommonUserAdapter", e.toString())
                                }
                            })
                    }
                }
            }
            g_2.F(intent.action!!, "grp_rjct", false, 2, null) -> {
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
