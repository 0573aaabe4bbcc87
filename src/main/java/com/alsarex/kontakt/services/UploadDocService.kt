/*
 * Uploads one document file to the VK docs API from a service that clients both bind to and start,
 * and reports progress to registered listeners and to a single system notification with id 1. A
 * client binds, reads the instance from the binder, sets classForPending, adds listeners, and then
 * calls startUploadingFileToMyDocs or startUploadingUriToMyDocs. The upload runs as a coroutine
 * child of serviceJob on the main dispatcher, while the request itself is given the IO dispatcher.
 * status moves from Start to Progress and then to Success, Error or Cancel, and every notification
 * update reuses the builder created at start.
 */
package com.alsarex.kontakt.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.alsarex.kontakt.R
import ui.callback.ApiCallbackListener
import ui.callback.Result as SyncResponse
import com.alsarex.kontakt.vk.api.model.docs.DocsSaveResponse
import com.alsarex.kontakt.vk.api.requests.docs.VKDocsUpload
import com.vk.api.sdk.VKApiProgressListener
import com.vk.api.sdk.exceptions.VKApiExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import state.LongPollStatus
import app.util.AppUtils
import java.io.File

class UploadDocService : Service() {

    companion object {
        const val LOG_TAG = "UploadDocService"
        /**
         * The builder and the channel created on Android O and later both use this id, so
         * notifications land in that channel.
         */
        const val NOTIFICATION_CHANNEL_ID = "com.alsarex.kontakt.channel_1"
        /**
         * Sets the bar scale for the first indeterminate bar and the final bars; during the
         * upload, the max reported by the progress listener is used instead.
         */
        const val PROGRESS_MAX = 100
    }

    private val binder: IBinder = UploadDocServiceBinder()
    /**
     * add does not check for duplicates, so a listener added twice gets every callback twice, in
     * list order.
     */
    private val listeners = arrayListOf<ApiCallbackListener<DocsSaveResponse>>()
    /**
     * Stays null until the first start, so any ?. update before that is skipped; each new start
     * replaces it.
     */
    private var builder: NotificationCompat.Builder? = null
    private val serviceJob = Job()
    /**
     * The coroutine body and the success and fail callbacks run on the main thread; onDestroy
     * cancels serviceJob, which ends this scope for good.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)

    var status: LongPollStatus = LongPollStatus.Free
        get() = field
        private set

    /**
     * Only onDestroy cancels serviceJob itself; stopUploadingToMyDocs cancels just its children,
     * so this stays true after a stop.
     */
    val isRunning: Boolean
        get() = serviceJob.isActive

    /**
     * Read by startUploadingFileToMyDocs to build the notification's tap intent, so set it before
     * starting an upload.
     */
    var classForPending: Class<out Any>? = null

    /**
     * Starting the service as well as binding it keeps it alive after every client unbinds;
     * onStartCommand returns START_STICKY.
     */
    private fun keepServiceAlive() {
        val starterIntent = Intent(this, UploadDocService::class.java)
        startService(starterIntent)
    }

    /**
     * Uses the file name as the document name and suspends until the upload returns a result. Each
     * progress tick goes to the listeners and the notification and sets status to Progress.
     */
    private suspend fun uploadFileToMyDocs(file: File, notificationManager: NotificationManager) {
        val peerId = file.name
        val progress = object : VKApiProgressListener {
            override fun onProgress(progress: Int, max: Int) {
                listeners.forEach {
                    it.onProgress(progress, max)
                }
                builder?.setProgress(max, progress, false)
                builder?.let {
                    try {
                        notificationManager.notify(1, it.build())
                    } catch (e: Exception) {
                        Log.e(LOG_TAG, "error occurred while upload docs show notification. Error: ${e.message}")
                    }
                }
                status = LongPollStatus.Progress
            }
        }
        // The request runs on Dispatchers.IO, and the progress listener above receives its
        // progress ticks.
        val cookie = VKDocsUpload(docFile = file, name = peerId, dispatcher = Dispatchers.IO, progressListener = progress, uploadType = 2).execute()

        when (cookie) {
            is SyncResponse.Failure -> {
                //exception
                builder?.setProgress(PROGRESS_MAX, 0, false)
                        ?.setContentText(getString(R.string.an_error_occurred))
                        ?.setTicker(getString(R.string.an_error_occurred))
                        ?.setOngoing(false)
                // On failure, the bar is reset to 0 of 100, the error text is shown, and the
                // notification becomes dismissible.
                builder?.let {
                    try {
                        notificationManager.notify(1, it.build())
                    } catch (e: Exception) {
                        Log.e(LOG_TAG, "error occurred while upload docs show notification. Error: ${e.message}")
                    }
                }
                status = LongPollStatus.Error
                listeners.forEach {
                    // When the Failure has no exception, this fallback with code -5 is passed, so
                    // fail never gets null.
                    it.fail(cookie.exception ?: VKApiExecutionException(-5, "UploadService.uploadFileToMyDocs", false, "Произошла ошибка", Bundle.EMPTY))
                }
            }
            else -> {
                // On success, the listeners are told before the notification shows a full bar of
                // 100 of 100.
                val response = (cookie as SyncResponse.Success<DocsSaveResponse>).result
                listeners.forEach {
                    it.success(response)
                }
                builder?.setProgress(PROGRESS_MAX, PROGRESS_MAX, false)
                        ?.setContentText(getString(R.string.docs_uploaded))
                builder?.let {
                    try {
                        notificationManager.notify(1, it.build())
                    } catch (e: Exception) {
                        Log.e(LOG_TAG, "error occurred while upload docs show notification. Error: ${e.message}")
                    }
                }
                status = LongPollStatus.Success
            }
        }
    }

    fun addListener(listener: ApiCallbackListener<DocsSaveResponse>) {
        listeners.add(listener)
    }

    /**
     * Returns the same binder on every bind and starts the service so it outlives the client.
     */
    override fun onBind(intent: Intent): IBinder? {
        Log.d(LOG_TAG, "onBind")
        Log.i(LOG_TAG, "Someone bound to Service")
        keepServiceAlive()
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(LOG_TAG, "onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(LOG_TAG, "onDestroy")
        serviceJob.cancel()
    }

    override fun onRebind(intent: Intent) {
        super.onRebind(intent)
        Log.i(LOG_TAG, "Someone rebound to Service")
        keepServiceAlive()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(LOG_TAG, "onStartCommand")
        return START_STICKY
    }

    /**
     * Returning true makes the system call onRebind on a later bind, which starts the service
     * again.
     */
    override fun onUnbind(intent: Intent): Boolean {
        Log.i(LOG_TAG, "Someone unbound from Service")
        return true
    }

    fun removeListener(listener: ApiCallbackListener<DocsSaveResponse>) {
        listeners.remove(listener)
    }

    /**
     * Nothing stops a second call while an upload runs: it replaces the builder and launches
     * another coroutine.
     */
    fun startUploadingFileToMyDocs(file: File) {
        status = LongPollStatus.Start
        val notificationIntent = Intent(this, classForPending)
        // FLAG_IMMUTABLE is passed on Android M and later; older versions get no flags.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.docs_uploading))
                .setContentText(getString(R.string.docs_uploading))
                .setContentIntent(pendingIntent)
                .setOngoing(false)
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setProgress(PROGRESS_MAX, 0, true)
        builder?.setSmallIcon(R.mipmap.ic_launcher_blue)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = getString(R.string.docs_uploading)
            // The channel is created on every start; creating a channel with an id that already
            // exists is allowed.
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }
        builder?.let {
            try {
                notificationManager.notify(1, it.setOngoing(false).build())
            } catch (e: Exception) {
                Log.e(LOG_TAG, "error occurred while upload docs show notification. Error: ${e.message}")
            }
        }
        // status becomes Progress once the coroutine starts on the main dispatcher.
        serviceScope.launch {
            status = LongPollStatus.Progress
            uploadFileToMyDocs(file, notificationManager)
        }
    }

    fun startUploadingUriToMyDocs(uri: Uri) {
        // If the content can't be copied to a file, a toast is shown, nothing uploads, and status
        // is left unchanged.
        val file = AppUtils.copyUriToCache(this, uri)
        if (file == null) {
            Toast.makeText(this, R.string.error_cant_select_file, Toast.LENGTH_SHORT).show()
            return
        }
        startUploadingFileToMyDocs(file)
    }

    fun stopUploadingToMyDocs() {
        // Cancelling the children of serviceJob stops the current upload while serviceScope stays
        // usable for later launches in this instance.
        serviceJob.cancelChildren()
        // Cancel is set even when no upload was running; the notification is not updated here.
        status = LongPollStatus.Cancel
    }

    inner class UploadDocServiceBinder : Binder() {
        /**
         * Returns the service instance itself, so a bound client calls its methods directly.
         */
        val service: UploadDocService
            get() = this@UploadDocService
    }
}
