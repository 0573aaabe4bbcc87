/*
 * Uploads a local video file to VK in two steps. First it asks VideoApi.saveVideo for an upload
 * URL, then it posts the file to that URL and reads the returned video_id. execute runs both steps
 * on the given dispatcher and stops at the first Failure, returning it unchanged, or else returns
 * the id. The upload is an ApiCommand run through awaitCommand, sent as a POST with a five-minute
 * timeout and a retry count.
 */
package com.alsarex.kontakt.vk.api.requests.video

import android.net.Uri
import app.kontakt.extensions.awaitCommand
import app.vk.api.VideoApi
import com.alsarex.kontakt.vk.api.model.video.VKApiVideoSaveResponse
import com.vk.api.sdk.VKApiManager
import com.vk.api.sdk.VKApiProgressListener
import com.vk.api.sdk.VKApiResponseParser
import com.vk.api.sdk.VKHttpPostCall
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.api.sdk.internal.ApiCommand
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit
import ui.callback.Result

class VKVideoUpload(
        private val videoFile: File,
        private val dispatcher: CoroutineDispatcher,
        private val progressListener: VKApiProgressListener? = null
) {

    /**
     * Keeps only upload_url from the saveVideo response. A Failure is passed back as it is.
     */
    private suspend fun getServerUploadInfo(): Result<VideoServerAddress> {
        val fileName = videoFile.name
        VideoApi
                .saveVideo(fileName)
                .let { result ->
                    return when (result) {
                        is Result.Failure -> {
                            result
                        }
                        is Result.Success<VKApiVideoSaveResponse> -> {
                            Result.Success(VideoServerAddress(result.result.upload_url))
                        }
                    }
                }
    }

    private suspend fun uploadVideoToServer(server: VideoServerAddress): Result<VideoFileInfo> {
        try {
            // The command runs through awaitCommand, so any exception thrown during the upload or
            // while parsing the reply is caught below.
            val id = VKVideoUploadCommand(server, videoFile, videoFile.name, progressListener).awaitCommand()
            return Result.Success(id)
        } catch (exception: Exception) {
            // The message is the exception's toString(). The second argument holds the exception
            // only when it is a VKApiExecutionException; otherwise it is null.
            return Result.Failure(exception.toString(), exception as? VKApiExecutionException)
        }
    }

    suspend fun execute(): Result<Int> = withContext(dispatcher) {
        val address = getServerUploadInfo()
        if (address is Result.Failure) {
            return@withContext address
        }

        // This cast holds because a Failure has already returned above.
        val info = uploadVideoToServer(
                (address as Result.Success<VideoServerAddress>).result)
        if (info is Result.Failure) {
            return@withContext info
        }

        val id: Int
        // A smart cast, so info.result can be read as VideoFileInfo on the next line.
        info as Result.Success<VideoFileInfo>
        id = info.result.id

        return@withContext Result.Success(id)
    }

    @JvmInline
    private value class VideoServerAddress(val uri: String)

    @JvmInline
    private value class VideoFileInfo(val id: Int)

    private class VideoFileInfoParser: VKApiResponseParser<VideoFileInfo> {
        override fun parse(response: String): VideoFileInfo {
            val json = JSONObject(response)
            // getInt throws if video_id is missing or cannot be read as an int.
            return VideoFileInfo(json.getInt("video_id"))
        }
    }

    private class VKVideoUploadCommand(
            private val server: VideoServerAddress,
            private val videoFile: File,
            private val name: String,
            private val progressListener: VKApiProgressListener? = null): ApiCommand<VideoFileInfo>() {
        /**
         * Sends the file under the form field "video" with the file's name. progressListener, if
         * set, receives upload progress.
         */
        override fun onExecute(manager: VKApiManager): VideoFileInfo {
            return manager.execute(
                    VKHttpPostCall.Builder()
                            .url(server.uri)
                            .args("video", Uri.fromFile(videoFile), name)
                            .timeout(TimeUnit.MINUTES.toMillis(5))
                            .retryCount(RETRY_COUNT)
                            .build(),progressListener, VideoFileInfoParser())
        }
    }

    private companion object {
        /**
         * Used as the retry count for the upload POST.
         */
        private const val RETRY_COUNT = 3
    }
}
