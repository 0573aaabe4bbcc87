/*
 * An Android service uploads a user's or group's avatar photo through the VK SDK, showing a
 * progress notification and passing progress and results to registered listeners. Clients bind,
 * get the service from the binder, add listeners, set classForPending, then call
 * startUploadingAvatar. Binding also starts the service, so it is not destroyed when clients
 * unbind. The upload builds the notification and its channel on an IO coroutine, then VK callbacks
 * update notification 2 and status. Success notifies and clears the listeners and posts an
 * OwnerPhotoUploadedEvent; failure cancels the notification and sets status to Error.
 */
package com.alsarex.kontakt.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import ui.callback.ApiCallbackListener
import com.alsarex.kontakt.R
import com.alsarex.kontakt.events.OwnerPhotoUploadedEvent
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosUploadOwnerCommand
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.VKApiProgressListener
import com.vk.api.sdk.exceptions.VKApiExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import state.LongPollStatus
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.CopyOnWriteArrayList

class UploadAvatarService : Service() {

    /**
     * Written from the IO coroutine and the VK callbacks: it goes Free, Start, Progress, then
     * Success or Error. Setting it to Cancel from outside makes onProgress skip listener and
     * notification updates.
     */
    var status: LongPollStatus = LongPollStatus.Free
    /**
     * Copy-on-write lets listeners be added or removed while a callback running on another thread
     * iterates over them.
     */
    private val listeners = CopyOnWriteArrayList<ApiCallbackListener<String>>()
    /**
     * Kept as a field so that every progress and completion update edits the same notification
     * content before reposting it.
     */
    var builder: NotificationCompat.Builder? = null
    /**
     * The activity class that tapping the notification opens. It must be set before
     * startUploadingAvatar builds its Intent.
     */
    var classForPending: Class<*>? = null

    private val binder = UploadAvatarServiceBinder()

    inner class UploadAvatarServiceBinder : Binder() {
        val service: UploadAvatarService
            get() = this@UploadAvatarService
    }

    fun addListener(listener: ApiCallbackListener<String>) {
        listeners.add(listener)
    }

    /**
     * Starting the service here as well as binding it keeps it alive after the last client
     * unbinds.
     */
    override fun onBind(intent: Intent): IBinder? {
        Log.d(TAG, "onBind")
        Log.i(TAG, "Someone bound to Service")
        keepServiceAlive()
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        Log.d(TAG, "onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()

        Log.d(TAG, "onDestroy")
    }

    override fun onRebind(intent: Intent) {
        super.onRebind(intent)
        Log.i(TAG, "Someone rebound to Service")
        keepServiceAlive()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")

        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY
    }

    override fun onUnbind(intent: Intent): Boolean {
        Log.i(TAG, "Someone unbound from Service")
        // Returning true makes the system call onRebind for later binds, which then starts the
        // service again.
        return true
    }

    fun removeListener(listener: ApiCallbackListener<String>) {
        listeners.remove(listener)
    }

    /**
     * Both ids default to 0, which maps to owner id 0 in uploadAvatar. The notification and
     * channel are set up on the IO thread before the upload begins.
     */
    fun startUploadingAvatar(uri: Uri, userId: Int = 0, groupId: Int = 0) {
        CoroutineScope(Dispatchers.IO).launch {
            status = LongPollStatus.Start

            var flags = 0

            // Before API 23 the flags stay 0, so the PendingIntent is mutable there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                flags = PendingIntent.FLAG_IMMUTABLE

            val notificationIntent = Intent(this@UploadAvatarService, classForPending)
            val contentIntent = PendingIntent.getActivity(
                this@UploadAvatarService, 0, notificationIntent, flags
            )

            builder = NotificationCompat.Builder(this@UploadAvatarService, "com.alsarex.kontakt.upload_avatar")
                    .setContentTitle(getString(R.string.profile_avatar_uploading))
                    .setContentText(getString(R.string.profile_avatar_uploading))
                    .setContentIntent(contentIntent)
                    .setOngoing(false)
                    .setChannelId("com.alsarex.kontakt.upload_avatar")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setProgress(PROGRESS_MAX, 0, true)
            builder?.setSmallIcon(R.drawable.outline_person_white_24)

            val notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            // Notification channels exist only from API 26 onward. Creating a channel that already
            // exists with this id does not create a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = getString(R.string.profile_avatar_uploading)
                val descriptionText = getString(R.string.profile_avatar_uploading_description)

                val channel = NotificationChannel("com.alsarex.kontakt.upload_avatar", name, NotificationManager.IMPORTANCE_HIGH)
                channel.description = descriptionText
                notificationManager.createNotificationChannel(channel)
            }

            try {
                // Id 2 is shared with the progress updates and with cancel in fail, so every call
                // replaces this one notification.
                notificationManager.notify(2, builder?.setOngoing(false)?.build())
            } catch (e: Exception) {
                Log.e(TAG, "error occurred while upload avatar show notification. Error: ${e.message}")
            }

            status = LongPollStatus.Progress

            uploadAvatar(uri, userId, groupId, notificationManager)
        }
    }

    /**
     * A positive userId wins. Otherwise the group id is negated, so userId 0 and groupId 42 give
     * -42, and both at 0 give 0.
     */
    private fun uploadAvatar(
            uri: Uri, userId: Int, groupId: Int, notificationManager: NotificationManager
    ) {
        // Positive id for a user, negative for a group
        val id = if (userId > 0) userId else if (groupId > 0) -groupId else 0

        // The app's external Pictures directory path goes to the command, or an empty string when
        // that directory is unavailable.
        VK.execute(
                VKPhotosUploadOwnerCommand(
                        uri,
                        this.contentResolver,
                        this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.path ?: "",
                        id, null,
                        object : VKApiProgressListener {
                            override fun onProgress(progress: Int, max: Int) {
                                if (status == LongPollStatus.Cancel ||
                                        status == LongPollStatus.Error) return

                                listeners.forEach {
                                    it.onProgress(progress, max)
                                }

                                // Scales the SDK's progress onto 0..PROGRESS_MAX. For example, 3
                                // of 4 gives 100 * 0.75 = 75, shown as "75 / 100".
                                val percent = (PROGRESS_MAX * (progress.toFloat() / max)).toInt()

                                builder?.setProgress(PROGRESS_MAX, percent, false)
                                        ?.setContentText("$percent / $PROGRESS_MAX")

                                try {
                                    notificationManager.notify(
                                            2,
                                            builder?.setOngoing(true)?.build()
                                    )
                                } catch (e: Exception) {
                                    Log.e(
                                            TAG,
                                            "error occurred while upload avatar show notification." +
                                                    " Error: ${e.message}"
                                    )
                                }

                                // Resets the status to Progress after each update, even if it
                                // changed while this callback ran.
                                status = LongPollStatus.Progress
                            }
                        }
                ), object : VKApiCallback<String> {
            // Listeners are not cleared here, so they stay registered for a later retry.
            override fun fail(error: VKApiExecutionException) {
                notificationManager.cancel(2)
                status = LongPollStatus.Error
                listeners.forEach {
                    it.fail(error)
                }
            }

            override fun success(result: String) {
                listeners.forEach {
                    it.success(result)
                }
                // Listeners are cleared after success, so each registration receives at most one
                // success callback.
                listeners.clear()

                builder?.setProgress(PROGRESS_MAX, PROGRESS_MAX, false)
                        ?.setContentText(getString(R.string.profile_avatar_uploaded))
                try {
                    notificationManager.notify(
                            2,
                            builder?.setOngoing(false)?.build()
                    )
                } catch (e: Exception) {
                    Log.e(
                            TAG,
                            "error occurred while upload avatar show notification. Error: ${e.message}"
                    )
                }

                status = LongPollStatus.Success

                // Passes the original userId and groupId, not the signed owner id, so subscribers
                // can tell a user upload from a group upload.
                EventBus.getDefault().post(OwnerPhotoUploadedEvent(userId, groupId))
            }
        }
        )
    }

    /**
     * startService can throw, for example when the app is in the background on newer Android
     * versions. The error is logged and the bind still proceeds.
     */
    private fun keepServiceAlive() {
        try {
            val intent = Intent(this, UploadAvatarService::class.java)
            startService(intent)
        } catch (e: Exception) {
            Log.e(TAG, e.message ?: e.toString())
        }
    }

    fun stopService() {
        // Ends only the started state. The service stays alive while any client is still bound.
        stopSelf()
    }

    companion object {
        const val TAG = "UploadAvatarService"
        const val PROGRESS_MAX = 100
    }
}
