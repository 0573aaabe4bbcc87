/*
 * Uploads photo resources to an album in batches of at most five files. For each batch, execute
 * first asks photos.getUploadServer for an upload URL. It then posts that batch's files to the URL
 * and hands the upload reply's server, photos_list, hash and aid to photos.save. The Photo objects
 * that photos.save returns are collected into one list. The whole loop runs on the given
 * dispatcher and stops at the first failing step, returning that step's Failure. Each parser turns
 * a JSONException into VKApiIllegalResponseException.
 */
package com.alsarex.kontakt.vk.api.requests.photos

import com.alsarex.kontakt.core.data.UriResource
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
import com.vk.sdk.api.model.VKList

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

import ui.callback.Result as SyncResponse

import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

internal class VKPhotosAlbumUpload(
    private val photoFiles: List<UriResource>,
    private val albumId: Int,
    private val groupId: Int = 0,
    private val latitude: Double? = null,
    private val longitude: Double? = null,
    private val caption: String? = null,
    private val dispatcher: CoroutineDispatcher,
    private val progressListener: VKApiProgressListener
) {
    private companion object {
        private const val SERVER_UPLOAD_METHOD = "photos.getUploadServer"
        private const val SAVE_METHOD = "photos.save"

        /**
         * Passed to the file POST builder as its retry count; the photos.save and getUploadServer
         * calls do not set it.
         */
        private const val RETRY_COUNT = 3

        /**
         * Sets both how execute splits photoFiles and how many files a single POST in
         * VKPhotosSaveRequest may carry.
         */
        private const val MAX_PHOTOS_COUNT_PER_REQUEST = 5
    }

    // Get server's upload URI
    private suspend fun getServerUploadInfo(): SyncResponse<VKPhotoServerUploadInfo> {
        return try {
            val call = VKDocsGetWallUploadServer(albumId, groupId)
            val info = call.await()
            SyncResponse.Success(info)
        } catch (ex: Exception) {
            // The message is always ex.toString(), but exception is set only when ex is a
            // VKApiExecutionException; for any other exception it is null.
            SyncResponse.Failure(error = ex.toString(), exception = ex as? VKApiExecutionException)
        }
    }

    // Upload files and save them to the album
    private suspend fun uploadPhotoToServer(serverInfo: VKPhotoServerUploadInfo, files: List<UriResource>): SyncResponse<List<Photo>> {
        // Both the file POST and the photos.save call run inside this one await, so a failure in
        // either becomes a Failure here.
        return try {
            val request = VKPhotosSaveRequest(
                serverInfo, files, albumId, groupId, latitude, longitude, caption, progressListener
            )
            val photos = request.await()
            SyncResponse.Success(photos)
        } catch (ex: Exception) {
            SyncResponse.Failure(error = ex.toString(), exception = ex as? VKApiExecutionException)
        }
    }

    suspend fun execute(): SyncResponse<List<Photo>> {
        return withContext(dispatcher) {
            // For an empty photoFiles, count is 0, the loop never runs, and this initial Failure
            // is what execute returns.
            var uploadResult: SyncResponse<List<Photo>> = SyncResponse.Failure("")
            val uploadedPhotos = mutableListOf<Photo>()
            // This is a ceiling division: 12 files give 12 / 5 = 2 plus 1 for the remainder, so 3
            // batches, while 10 files give exactly 2.
            val count = photoFiles.size / MAX_PHOTOS_COUNT_PER_REQUEST +
                if (photoFiles.size % MAX_PHOTOS_COUNT_PER_REQUEST == 0) 0 else 1

            // Every batch asks for a new upload server before its files are posted.
            repeat(count) {
                when (val infoSend = getServerUploadInfo()) {
                    is SyncResponse.Failure -> {
                        // Returning here exits the whole withContext block, so photos gathered
                        // from earlier batches are not returned.
                        return@withContext infoSend
                    }
                    is SyncResponse.Success -> {
                        val startIndex = it * MAX_PHOTOS_COUNT_PER_REQUEST
                        // For 12 files in the third batch (it = 2), startIndex is 10 and endIndex
                        // is min(15, 12) = 12, so only files 10 and 11 are sent.
                        val endIndex = Math.min(startIndex + MAX_PHOTOS_COUNT_PER_REQUEST, photoFiles.size)
                        val files = photoFiles.subList(startIndex, endIndex)
                        when (val batchResult = uploadPhotoToServer(infoSend.result, files)) {
                            is SyncResponse.Failure -> {
                                return@withContext batchResult
                            }
                            is SyncResponse.Success -> {
                                uploadedPhotos.addAll(batchResult.result)
                                // uploadResult holds a copy taken by toList, so later addAll calls
                                // do not change a result that was already built.
                                uploadResult = SyncResponse.Success(uploadedPhotos.toList())
                            }
                        }
                    }
                }
            }
            return@withContext uploadResult
        }
    }

    @JvmInline
    private value class VKPhotoServerUploadInfo(val uploadUrl: String)
    private class ServerPhotoUploadInfoParser : VKApiResponseParser<VKPhotoServerUploadInfo> {
        override fun parse(response: String): VKPhotoServerUploadInfo {
            try {
                // The URL must sit under a "response" object; a missing key throws JSONException,
                // which is rethrown as an illegal-response error.
                val responseObj = JSONObject(response).getJSONObject("response")
                return VKPhotoServerUploadInfo(responseObj.getString("upload_url"))
            } catch (e: JSONException) {
                throw VKApiIllegalResponseException(e)
            }
        }
    }

    private class VKDocsGetWallUploadServer(
        private val albumId: Int,
        private val groupId: Int = 0
    ) : ApiCommand<VKPhotoServerUploadInfo>() {
        override fun onExecute(manager: VKApiManager): VKPhotoServerUploadInfo {
            val call = VKMethodCall.Builder()
                .method(SERVER_UPLOAD_METHOD)
                .version(manager.config.version)
                .args("album_id", albumId)
            // group_id is sent only when it is non-zero; 0 means no group.
            if (groupId != 0) call.args("group_id", groupId)
            return manager.execute(call.build(), ServerPhotoUploadInfoParser())
        }
    }

    /**
     * Holds the fields the upload server returns, which photos.save needs unchanged.
     */
    private class VKPhotoFileUploadInfo(
        val server: Int,
        val photosList: String,
        val hash: String,
        val aid: Int
    )

    private class FileUploadInfoParser : VKApiResponseParser<VKPhotoFileUploadInfo> {
        override fun parse(response: String): VKPhotoFileUploadInfo {
            try {
                // The upload reply is read at its top level, without the "response" wrapper that
                // the other two parsers expect.
                val responseObj = JSONObject(response)
                val server = responseObj.getInt("server")
                val photosList = responseObj.getString("photos_list")
                val hash = responseObj.getString("hash")
                val aid = responseObj.getInt("aid")
                return VKPhotoFileUploadInfo(server, photosList, hash, aid)
            } catch (e: JSONException) {
                throw VKApiIllegalResponseException(e)
            }
        }
    }

    private class SaveInfoParser : VKApiResponseParser<List<Photo>> {
        override fun parse(response: String): List<Photo> {
            try {
                val responseArr = JSONObject(response).getJSONArray("response")
                // Each element of the response array is mapped to a Photo through VKList.
                return VKList(responseArr, Photo::class.java).toList()
            } catch (e: JSONException) {
                throw VKApiIllegalResponseException(e)
            }
        }
    }

    private class VKPhotosSaveRequest(
        private val serverInfo: VKPhotoServerUploadInfo,
        private val photoFiles: List<UriResource>,
        private val albumId: Int,
        private val groupId: Int,
        private val latitude: Double?,
        private val longitude: Double?,
        private val caption: String?,
        private val progressListener: VKApiProgressListener
    ) : ApiCommand<List<Photo>>() {
        override fun onExecute(manager: VKApiManager): List<Photo> {
            val httpPostCallBuilder = VKHttpPostCall.Builder()
                .url(serverInfo.uploadUrl)
                .timeout(TimeUnit.MINUTES.toMillis(5))
                .retryCount(RETRY_COUNT)
            // The min keeps at most five files in one POST, and they are named file1 through file5
            // in list order.
            for (i in 0 until Math.min(MAX_PHOTOS_COUNT_PER_REQUEST, photoFiles.size)) {
                httpPostCallBuilder.args("file${i + 1}", photoFiles[i].toUri(), photoFiles[i].getName())
            }

            // The POST reports its progress to progressListener; the parsed upload info then feeds
            // the save call below.
            val fileUploadInfo = manager.execute(
                httpPostCallBuilder.build(),
                progressListener,
                FileUploadInfoParser()
            )

            val saveCall = VKMethodCall.Builder()
                .method(SAVE_METHOD)
                .args("server", fileUploadInfo.server)
                .args("photos_list", fileUploadInfo.photosList)
                .args("hash", fileUploadInfo.hash)
                .args("aid", fileUploadInfo.aid)
                .args("album_id", albumId)
                .version(manager.config.version)
            // Each optional parameter is added only when set: group_id when non-zero, coordinates
            // when non-null, and caption when neither null nor empty.
            if (groupId != 0) saveCall.args("group_id", groupId)
            if (latitude != null) saveCall.args("latitude", latitude)
            if (longitude != null) saveCall.args("longitude", longitude)
            if (!caption.isNullOrEmpty()) saveCall.args("caption", caption)

            return manager.execute(saveCall.build(), SaveInfoParser())
        }
    }
}
