/*
 * Uploads one local image file to VK and returns the saved photo, running the remote steps on the
 * given dispatcher. execute first asks the API for an upload URL, using either the wall method or
 * the messages method as wallUpload picks. VKPhotosSaveRequest then posts the file to that URL and
 * passes the returned server, photo and hash to the matching save method. The save method name is
 * set on the server info object between these steps, so the save request must run after that
 * assignment. Any exception in a step is returned as a SyncResponse.Failure rather than thrown,
 * and it carries the API error when the exception is a VKApiExecutionException.
 */
package com.alsarex.kontakt.vk.api.requests.photos

import android.net.Uri

import ui.callback.Result as SyncResponse
import com.alsarex.kontakt.model.Photo
import com.vk.api.sdk.VKApiManager
import com.vk.api.sdk.VKApiProgressListener
import com.vk.api.sdk.VKApiResponseParser
import com.vk.api.sdk.VKHttpPostCall
import com.vk.api.sdk.VKMethodCall
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException
import com.vk.api.sdk.internal.ApiCommand
import com.vk.api.sdk.internal.await

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

import java.io.File
import java.util.concurrent.TimeUnit

class VKPhotosUpload(
    private val photoFile: File,
    private val name: String,
    private val userId: Int = 0,
    private val groupId: Int = 0,
    private val latitude: Double? = null,
    private val longitude: Double? = null,
    private val caption: String? = null,
    private val peerId: Long = 0,
    private val dispatcher: CoroutineDispatcher,
    private val progressListener: VKApiProgressListener,
    private val wallUpload: Boolean = true
) {
    companion object {
        /**
         * Retry count for the HTTP POST of the file; the method calls built here set no retry
         * count.
         */
        const val RETRY_COUNT = 3
    }

    /**
     * One flag picks both method names, so the upload server and the save call always belong to
     * the same kind of upload.
     */
    private val serverUploadMethod = if (wallUpload) "photos.getWallUploadServer" else "photos.getMessagesUploadServer"
    private val saveMethod = if (wallUpload) "photos.saveWallPhoto" else "photos.saveMessagesPhoto"

    /**
     * Any exception becomes a Failure, not only API errors; for other kinds, such as parse or I/O
     * errors, the cast yields null.
     */
    private suspend fun getServerUploadInfo(): SyncResponse<VKPhotoServerUploadInfo> = try {
        val serverUploadInfo = VKDocsGetWallUploadServer(groupId, peerId, serverUploadMethod).await()
        SyncResponse.Success(serverUploadInfo)
    } catch (e: Exception) {
        SyncResponse.Failure(e.toString(), e as? VKApiExecutionException)
    }

    /**
     * Covers both the file POST and the save call, so a failure in either one ends up here as a
     * single Failure.
     */
    private suspend fun uploadPhotoToServer(serverUploadInfo: VKPhotoServerUploadInfo): SyncResponse<Photo> {
        return try {
            val photos = VKPhotosSaveRequest(
                serverUploadInfo,
                photoFile,
                name,
                userId,
                groupId,
                latitude,
                longitude,
                caption,
                progressListener
            ).await()

            SyncResponse.Success(photos)
        } catch (e: Exception) {
            SyncResponse.Failure(e.toString(), e as? VKApiExecutionException)
        }
    }

    suspend fun execute(): SyncResponse<Photo> = withContext(dispatcher) {
        val serverInfoResult = getServerUploadInfo()
        // Returning early means no file is sent when no upload URL could be obtained.
        if (serverInfoResult is SyncResponse.Failure) {
            return@withContext serverInfoResult
        }
        val serverUploadInfo = (serverInfoResult as SyncResponse.Success<VKPhotoServerUploadInfo>).result
        // Must be set before the save request, which uses this field as the name of the API method
        // it calls.
        serverUploadInfo.saveMethod = saveMethod

        val uploadPhoto = uploadPhotoToServer(serverUploadInfo)
        return@withContext uploadPhoto
    }

    // region Parsers
    private class SaveInfoParser : VKApiResponseParser<Photo> {
        /**
         * Only the first element of the response array becomes a Photo; JSON errors are rethrown
         * as an SDK illegal-response exception.
         */
        override fun parse(response: String): Photo {
            return try {
                val responseJson = JSONObject(response)
                val photos = responseJson.getJSONArray("response")
                Photo(photos.getJSONObject(0))
            } catch (ex: JSONException) {
                throw VKApiIllegalResponseException(ex)
            }
        }
    }

    private class FileUploadInfoParser : VKApiResponseParser<VKPhotoFileUploadInfo> {
        /**
         * Reads the upload server's reply, whose fields sit at the top level with no "response"
         * wrapper, unlike the replies the other two parsers read.
         */
        override fun parse(response: String): VKPhotoFileUploadInfo {
            try {
                val json = JSONObject(response)
                val server = json.getString("server")
                val photo = json.getString("photo")
                val hash = json.getString("hash")
                return VKPhotoFileUploadInfo(server, photo, hash)
            } catch (ex: JSONException) {
                throw VKApiIllegalResponseException(ex)
            }
        }
    }

    private class ServerPhotoUploadInfoParser : VKApiResponseParser<VKPhotoServerUploadInfo> {
        override fun parse(response: String): VKPhotoServerUploadInfo {
            return try {
                val responseJson = JSONObject(response).getJSONObject("response")
                val vkPhotoServerUploadInfo =
                    VKPhotoServerUploadInfo(responseJson.getString("upload_url"))
                vkPhotoServerUploadInfo
            } catch (ex: JSONException) {
                throw VKApiIllegalResponseException(ex)
            }
        }
    }
    // endregion
    // region Data classes
    private class VKDocsGetWallUploadServer(
        private val groupId: Int,
        private val peerId: Long,
        private val methodName: String
    ) : ApiCommand<VKPhotoServerUploadInfo>() {
        /**
         * A zero groupId or peerId means that argument is left out, so with both at zero the
         * server is requested with neither group nor peer.
         */
        override fun onExecute(manager: VKApiManager): VKPhotoServerUploadInfo {
            val call = VKMethodCall.Builder()
                .method(methodName)
                .version(manager.config.version)

            if (groupId != 0)
                call.args("group_id", groupId)
            if (peerId != 0.toLong())
                call.args("peer_id", peerId)

            return manager.execute(call.build(), ServerPhotoUploadInfoParser())
        }
    }

    private class VKPhotoServerUploadInfo(
        val uploadUrl: String,
        var saveMethod: String = ""
    )

    private class VKPhotoFileUploadInfo(
        val server: String,
        val photo: String,
        val hash: String
    )
    // endregion

    private class VKPhotosSaveRequest(
        private val serverInfo: VKPhotoServerUploadInfo,
        private val photoFile: File,
        private val name: String,
        private val userId: Int,
        private val groupId: Int,
        private val latitude: Double?,
        private val longitude: Double?,
        private val caption: String?,
        private val progressListener: VKApiProgressListener
    ) : ApiCommand<Photo>() {
        override fun onExecute(manager: VKApiManager): Photo {
            // Posts to the URL from the first step with a five-minute timeout; the three strings
            // the server returns go unchanged into the save call.
            val postCall = VKHttpPostCall.Builder().url(serverInfo.uploadUrl)
            val fileUploadInfo = manager.execute(
                postCall.args("photo", Uri.fromFile(photoFile), name)
                    .timeout(TimeUnit.MINUTES.toMillis(5)).retryCount(RETRY_COUNT).build(),
                progressListener,
                FileUploadInfoParser()
            )

            val saveCall = VKMethodCall.Builder()
                .method(serverInfo.saveMethod)
                .args("server", fileUploadInfo.server)
                .args("photo", fileUploadInfo.photo)
                .args("hash", fileUploadInfo.hash)
                .version(manager.config.version)

            // Zero ids, null coordinates and null or empty captions are left out of the save call.
            if (userId != 0)
                saveCall.args("user_id", userId)
            if (groupId != 0)
                saveCall.args("group_id", groupId)
            if (latitude != null)
                saveCall.args("latitude", latitude)
            if (longitude != null)
                saveCall.args("longitude", longitude)
            if (caption != null && caption.isNotEmpty())
                saveCall.args("caption", caption)

            return manager.execute(saveCall.build(), SaveInfoParser())
        }
    }
}
