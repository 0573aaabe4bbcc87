/*
 * Uploads a photo or a video as a VK story from a bound service, doing the work on background
 * threads and reporting progress both to registered RetryCallback listeners and to a single
 * notification with id 13. A client binds to get the service, adds listeners, then calls
 * startUploadingPhoto or startUploadingVideo. The photo path runs uploadPhoto on one worker
 * thread. The video path first copies the content URI into the cache, compresses it with
 * VideoCompress, and only on compression success starts a second thread that calls uploadVideo.
 * The fields status, builder, thread and compressTask are shared across these threads, and
 * cancelUploading acts on whichever worker and compression are current.
 */
package com.alsarex.kontakt.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import app.util.UploadController

import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.vk.api.requests.stories.VKStoriesUploadPhotoCommand
import com.alsarex.kontakt.vk.api.requests.stories.VKStoriesUploadVideoCommand
import com.vincent.videocompressor.VideoCompress
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiProgressListener
import com.vk.api.sdk.VkResult
import com.vk.api.sdk.exceptions.VKApiException
import com.vk.api.sdk.exceptions.VKApiExecutionException

import ui.callback.RetryCallback

import state.LongPollStatus

import java.io.File
import java.io.FileOutputStream
import java.io.InterruptedIOException

class UploadStoryService : Service(), UploadController {

    /**
     * Every progress, success, failure and retry event is fanned out to each entry here, in
     * insertion order; entries stay until removeAllListeners clears them.
     */
    val listeners = ArrayList<RetryCallback<Story>>()
    private val binder: UploadPhotoStoryServiceBinder = UploadPhotoStoryServiceBinder()
    /**
     * Holds the most recent worker; in the video path it is replaced by the upload thread once
     * compression succeeds, so cancelUploading interrupts whichever phase was started last.
     */
    var thread: Thread? = null
    /**
     * Non-null only while a compression is running; cleared on compression failure, success or
     * cancel.
     */
    var compressTask: VideoCompress.VideoCompressTask? = null
    /**
     * Progress callbacks read this and stop reporting once it is Cancel or Error; the start
     * methods and workers move it through Start, Progress, Error and Success.
     */
    var status: LongPollStatus = LongPollStatus.Free
    /**
     * Rebuilt on each start call and then mutated by progress and result handlers, so the title
     * and text set in one phase carry into later notify calls.
     */
    var builder: NotificationCompat.Builder? = null

    /**
     * Carries the compression result back to startUploadingVideo: onError for a failed copy or a
     * failed compression, onSuccess with the compressed output file.
     */
    interface CompressResultListener {
        fun onError()
        fun onSuccess(file: File)
    }

    /**
     * Hands the running service instance to in-process clients that bind to it.
     */
    inner class UploadPhotoStoryServiceBinder : Binder() {
        val service: UploadStoryService
            get() = this@UploadStoryService
    }

    /**
     * Returns as soon as compression has been started; the outcome arrives later through
     * compressResultListener from the VideoCompress callbacks.
     */
    private fun compressVideo(uri: Uri ,
                              notificationManager: NotificationManager ,
                              compressResultListener: CompressResultListener) {
        // A fixed cache file name, so each call overwrites the previous copy.
        val tempImg = File(cacheDir.toString() + "/tempimg.mp4")
        try {
            // If openInputStream yields null, copyTo is skipped and the temp file is left empty
            // but no error is reported here.
            contentResolver.openInputStream(uri).use { fileInputStream ->
                FileOutputStream(tempImg).use { fileOutputStream ->
                    fileInputStream?.copyTo(out = fileOutputStream)
                }
            }
        } catch (e: Exception) {
            // Any failure while copying ends the call without starting compression.
            compressResultListener.onError()
            return
        }
        // The source size picks the thread count passed to the compressor: a 40 MB copy exceeds
        // 32_000_000 bytes and gets 3, a 5 MB copy gets 2.
        val compressThreadCount = if (tempImg.length() > LARGE_FILE_SIZE) {
            3
        } else {
            2
        }
        val outputFile = File(cacheDir.toString() + "/tempimg_comp.mp4")
        // createNewFile does nothing if the file already exists, so a previous output is reused as
        // the target path.
        outputFile.createNewFile()
        compressTask = VideoCompress.compressVideo(tempImg.path , outputFile.path, compressThreadCount, object: VideoCompress.CompressListener {
            override fun onFail() {
                compressResultListener.onError()
                compressTask = null
            }

            override fun onProgress(percent: Float) {
                // Listeners get ten times the reported percent, truncated, against a maximum of
                // 100: 4.5 becomes 45, while the notification below shows the truncated percent
                // itself.
                val vCompressProgress: Int = (10 * percent).toInt()
                for (listener in listeners) listener.onProgress(vCompressProgress, PROGRESS_MAX)
                builder?.let {
                    val newBuilder = it
                        .setProgress(PROGRESS_MAX, percent.toInt(), false)
                        .setContentText("${percent.toInt()} / $PROGRESS_MAX")
                    try {
                        // Id 13 is used for every notify and cancel in this service, so each call
                        // replaces the previous notification; a failure to post is only logged.
                        notificationManager.notify(13, newBuilder.setOngoing(true).build())
                    } catch (e: Exception) {
                        Log.e("UploadDocService", "error occurred while upload story show notification. Error: " + e.message)
                    }
                }
            }

            override fun onStart() {}

            override fun onSuccess() {
                // The result listener starts the upload thread before listeners receive onRetry.
                compressResultListener.onSuccess(outputFile)
                for (listener in listeners) listener.onRetry()
                compressTask = null
            }

        })
    }

    /**
     * Blocks the calling thread in VK.executeSync until the upload finishes. Any exception is
     * turned into a VkResult.Failure wrapping a VKApiExecutionException with code 1, so callers
     * only need to branch on the result type.
     */
    private fun uploadVideo(file: File, notificationManager: NotificationManager): VkResult<Story> {
        return try {
            VK.executeSync(VKStoriesUploadVideoCommand(
                file,
                true,
                progressListener = object : VKApiProgressListener {
                    override fun onProgress(progress: Int, size: Int) {
                        // Drops late progress callbacks after a cancel or an error so they do not
                        // redraw the notification or reach listeners.
                        if (status == LongPollStatus.Cancel || status == LongPollStatus.Error) return
                        for (listener in listeners) {
                            listener.onProgress(progress, size)
                        }
                        builder?.let {
                            // Scales bytes sent to the 0 to 100 range: progress 512 of size 2048
                            // gives 0.25, then 25.
                            val percent: Int = (PROGRESS_MAX * (progress / size.toDouble()).toFloat()).toInt()
                            val newBuilder: NotificationCompat.Builder = it
                                    .setProgress(PROGRESS_MAX, percent, false)
                                    .setContentText("$percent / $PROGRESS_MAX")
                            try {
                                notificationManager.notify(13, newBuilder.setOngoing(true).build())
                            } catch (e: Exception) {
                                Log.e("UploadDocService", "error occurred while upload story show notification. Error: " + e.message)
                            }
                        }
                        // Each accepted progress callback marks the upload as in progress.
                        status = LongPollStatus.Progress
                    }
                }
            ))
        } catch (e: Exception) {
            // Removes the progress notification before the failure is returned.
            notificationManager.cancel(13)
            // An InterruptedIOException, which an interrupted blocking read or write can raise,
            // gets its own message; non-API errors get the generic message.
            val exMess = when (e) {
                is VKApiException -> e.message ?: ERROR_EXPANDED_MESSAGE
                is InterruptedIOException -> INTERRUPTED_MESSAGE
                else -> ERROR_EXPANDED_MESSAGE
            }
            val vkEx = VKApiExecutionException(
                1,
                "UploadStoryService.uploadVideo()",
                false,
                exMess
            )
            VkResult.Failure(vkEx)
        }
    }

    /**
     * Works like uploadVideo but reads the image straight from the URI through the content
     * resolver, with the app files directory path passed to the command.
     */
    private fun uploadPhoto(uri: Uri, notificationManager: NotificationManager): VkResult<Story> {
        return try {
            VK.executeSync(VKStoriesUploadPhotoCommand(
                uri,
                contentResolver,
                filesDir?.path.orEmpty(),
                true,
                progressListener = object : VKApiProgressListener {
                    override fun onProgress(progress: Int, size: Int) {
                        if (status == LongPollStatus.Cancel || status == LongPollStatus.Error) return
                        for (listener in listeners) {
                            listener.onProgress(progress, size)
                        }
                        builder?.let {
                            val percent: Int = (PROGRESS_MAX * (progress / size.toDouble()).toFloat()).toInt()
                            val newBuilder = it
                                    .setProgress(PROGRESS_MAX, percent, false)
                                    .setContentText("$percent / $PROGRESS_MAX")
                            try {
                                notificationManager.notify(13, newBuilder.setOngoing(true).build())
                            } catch (e: Exception) {
                                Log.e("UploadDocService", "error occurred while upload story show notification. Error: " + e.message)
                            }
                        }

                        status = LongPollStatus.Progress
                    }
                }
            ))
        } catch (e: Exception) {
            notificationManager.cancel(13)
            // Only VKApiException messages survive; every other error, interrupts included, gets
            // the generic message.
            val exMess = (e as? VKApiException)?.message ?: ERROR_EXPANDED_MESSAGE
            val vkEx = VKApiExecutionException(
                1,
                "UploadStoryService.uploadPhoto()",
                false,
                exMess
            )
            VkResult.Failure(vkEx)
        }
    }

    override fun addListener(listener: RetryCallback<Story>) {
        listeners.add(listener)
    }

    /**
     * Stops both the running worker and any compression, then sets Cancel so progress callbacks
     * still arriving are ignored; listeners are not told about the cancel.
     */
    override fun cancelUploading() {
        thread?.interrupt()
        compressTask?.cancel(true)
        compressTask = null
        this.status = LongPollStatus.Cancel
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(13)
    }

    /**
     * Returns the same binder for every bind.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    override fun removeAllListeners() {
        listeners.clear()
    }

    /**
     * Returns right after starting the worker thread; results reach listeners from that thread.
     */
    override fun startUploadingPhoto(uri: Uri) {
        // Stays Start until the worker thread begins and sets Progress.
        status = LongPollStatus.Start
        builder = NotificationCompat.Builder(this, StoryNotificationChannelId)
                .setContentTitle(getString(R.string.story_uploading))
                .setContentText(getString(R.string.story_uploading))
                .setOngoing(false)
                .setChannelId(StoryNotificationChannelId)
                .setPriority(-2)
                .setProgress(PROGRESS_MAX, 0, true)
                .setVibrate(null)
        builder?.setSmallIcon(R.drawable.ic_add_a_photo_24dp)

        val notificationManager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels are needed from API 26; calling this again with the same id on
        // later uploads does not create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = getString(R.string.story_uploading)
            val importance: Int = NotificationManager.IMPORTANCE_LOW
            val notificationChannel = NotificationChannel(StoryNotificationChannelId, name, importance)
            notificationChannel.description = getString(R.string.story_uploading_description)
            notificationChannel.enableVibration(false)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        builder?.let {
            try {
            // Posts the first, indeterminate notification before any upload work starts.
            notificationManager.notify(13, it.setOngoing(false).build())
            } catch (e: Exception) {
                Log.e("UploadDocService", "error occurred while upload story show notification. Error: " + e.message)
            }
        }
        thread = Thread {
            status = LongPollStatus.Progress
            val uploadResult: VkResult<Story> = uploadPhoto(uri, notificationManager)
            if (uploadResult is VkResult.Failure) {
                // On failure the builder is put into its error state, status becomes Error and
                // each listener receives the wrapped exception.
                builder?.setProgress(PROGRESS_MAX, 0, false)
                        ?.setContentText(getString(R.string.an_error_occurred))
                        ?.setTicker(getString(R.string.an_error_occurred))
                        ?.setOngoing(false)
                status = LongPollStatus.Error
                for (listener in listeners) listener.fail(uploadResult.exception)
            } else {
                // Any result that is not a Failure is handled as a Success here.
                val story: Story = (uploadResult as VkResult.Success).data
                for (listener in listeners) listener.success(story)
                builder?.let {
                    val newBuilder = it
                            .setProgress(PROGRESS_MAX, PROGRESS_MAX, false)
                            .setContentText(getString(R.string.story_is_uploaded))
                    try {
                        notificationManager.notify(13, newBuilder.setOngoing(false).build())
                    } catch (e: Exception) {
                        Log.e("UploadDocService", "error occurred while upload story show notification. Error: " + e.message)
                    }
                }
                status = LongPollStatus.Success
            }
        }

        thread?.start()
    }

    /**
     * Runs in two phases, compression then upload, with the notification title switching from
     * compression to uploading between them.
     */
    override fun startUploadingVideo(uri: Uri) {
        status = LongPollStatus.Start
        builder = NotificationCompat.Builder(this, StoryNotificationChannelId)
                .setContentTitle(getString(R.string.video_compression))
                .setContentText(getString(R.string.video_compression))
                .setOngoing(false)
                .setChannelId(StoryNotificationChannelId)
                .setPriority(-2)
                .setProgress(PROGRESS_MAX, 0, true)
                .setVibrate(null)
        builder?.setSmallIcon(R.drawable.ic_add_a_photo_24dp)

        val notificationManager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = getString(R.string.story_uploading)
            val importance: Int = NotificationManager.IMPORTANCE_LOW
            val notificationChannel = NotificationChannel(StoryNotificationChannelId, name, importance)
            notificationChannel.description = getString(R.string.story_uploading_description)
            notificationChannel.enableVibration(false)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        builder?.let {
            try {
                notificationManager.notify(13, it.setOngoing(false).build())
            } catch (e: Exception) {
                Log.e("UploadDocService", "error occurred while upload story show notification. Error: " + e.message)
            }
        }

        // This first thread only copies the file and starts compression; it ends while compression
        // continues in the background.
        thread = Thread {
            status = LongPollStatus.Progress
            compressVideo( uri, notificationManager, object : CompressResultListener {
                // Compression failures reach listeners as a fixed error with code 1; the
                // compression notification is not cancelled here.
                override fun onError() {
                    status = LongPollStatus.Error
                    for (listener in listeners) listener.fail(
                            VKApiExecutionException(
                                    1,
                                    "startUploadVideo.Compress()",
                                    false,
                                    "Error while compress"
                            ))
                }
                override fun onSuccess(file: File) {
                    // Uploading on a fresh thread keeps the blocking executeSync off whatever
                    // thread delivers the compression callback, and storing it in thread lets
                    // cancelUploading interrupt the upload.
                    thread = Thread {
                        // Retitles the notification for the upload phase and makes its progress
                        // bar determinate; it is posted with the first upload progress.
                        builder?.setContentTitle(getString(R.string.story_uploading))
                                ?.setContentText(getString(R.string.story_uploading))
                                ?.setProgress(PROGRESS_MAX, 0, false)

                        val uploadResult = uploadVideo(file, notificationManager)
                        if (uploadResult is VkResult.Failure) {
                            builder?.setProgress(PROGRESS_MAX, 0, false)
                                    ?.setContentText(getString(R.string.an_error_occurred))
                                    ?.setTicker(getString(R.string.an_error_occurred))
                                    ?.setOngoing(false)
                            status = LongPollStatus.Error
                            for (listener in listeners) listener.fail(uploadResult.exception)
                        } else {
                            val story: Story = (uploadResult as VkResult.Success).data
                            for (listener in listeners) listener.success(story)
                            builder?.let {
                                val newBuilder = it
                                        .setProgress(PROGRESS_MAX, PROGRESS_MAX, false)
                                        .setContentText(getString(R.string.story_is_uploaded))
                                try {
                                    notificationManager.notify(13, newBuilder.setOngoing(false).build())
                                } catch (e: Exception) {
                                    Log.e("UploadDocService", "error occurred while upload story show notification. Error: " + e.message)
                                }
                            }
                            status = LongPollStatus.Success
                        }
                    }
                    thread?.start()
                }
            })
        }

        thread?.start()
    }

    companion object {
        private const val ERROR_EXPANDED_MESSAGE = "some errors occur while try to upload photo to story"
        const val UPLOAD_STORY_ERROR_CODE = -14
        const val INTERRUPTED_MESSAGE = "Interrupted"
        const val TOO_LARGE_FILE_ERROR = "file is too large"
        const val INVALID_CODEC_ERROR = "invalid video codec"
        /**
         * Size threshold in bytes for choosing three compression threads instead of two.
         */
        private const val LARGE_FILE_SIZE = 32_000_000
        private const val MEDIUM_FILE_SIZE = 10_000_000
        private const val PROGRESS_MAX = 100
        /**
         * Shared by the photo and video paths, so both post to the same channel.
         */
        private const val StoryNotificationChannelId = "com.alsarex.kontakt.upload_story"
    }
}
