/*
 * On each broadcast it asks the VK account API to mark the account online and logs the start and
 * the outcome with timestamps. It then re-arms an exact RTC_WAKEUP alarm that sends the same
 * broadcast to this receiver again, so the receiver keeps rescheduling itself. Rescheduling does
 * not wait on the setOnline callback, and no alarm is set when the context is null.
 */
package com.alsarex.kontakt.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.AlarmManagerCompat

import app.vk.api.VkAccountApi

import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

import java.text.SimpleDateFormat
import java.util.Date

class ConstantOnlineReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        Log.i("ConstantOnlineReceiver", "ConstantOnlineReceiver" + SimpleDateFormat("dd MM yyyy HH:mm:ss").format(Date()))

        VkAccountApi.setOnline(object : VKApiCallback<Boolean?> {
            override fun fail(error: VKApiExecutionException) {
                Log.i("ConstantOnlineReceiver", "Error" + SimpleDateFormat("dd MM yyyy HH:mm:ss").format(Date()))
            }

            override fun success(result: Boolean?) {
                Log.i("ConstantOnlineReceiver", "Success" + SimpleDateFormat("dd MM yyyy HH:mm:ss").format(Date()))
            }
        })
        (context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.let { am ->
            val flag =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    // FLAG_IMMUTABLE exists only from API 23 (M), so older versions get
                    // FLAG_CANCEL_CURRENT alone.
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                else PendingIntent.FLAG_CANCEL_CURRENT
            // Request code 0 and an explicit intent to this class give the same PendingIntent
            // identity on every run.
            val pendingIntent =
                PendingIntent.getBroadcast(context, 0, Intent(context, ConstantOnlineReceiver::class.java), flag)
            // Removes any alarm still pending for this intent before the new one is set.
            am.cancel(pendingIntent)
            // Schedule the next run 20 seconds before five minutes have passed
            AlarmManagerCompat.setExact(
                am, AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 300_000 - 20_000, pendingIntent
            )
        }
    }
}
