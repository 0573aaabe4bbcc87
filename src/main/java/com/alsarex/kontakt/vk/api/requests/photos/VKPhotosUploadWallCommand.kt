/*
 * Uploads one photo for a wall post with the same three steps as the message upload.
 * photos.getWallUploadServer gives an upload URL, the file is POSTed to it, and
 * photos.saveWallPhoto stores it and returns the first Photo in the reply. The optional
 * constructor values are added to the save call only when set: 0 means unset for userId and
 * groupId, null means unset for the coordinates, and null or empty means unset for the caption.
 * groupId is sent in both the server request and the save call, so the two calls name the same
 * group. Every parser turns a JSONException into VKApiIllegalResponseException.
 */
package com.alsarex.kontakt.vk.api.requests.photos

import android.net.Uri

import com.alsarex.kontakt.model.Photo
import com.vk.api.sdk.VKApiManager
import com.vk.api.sdk.VKApiProgressListener
import com.vk.api.sdk.VKApiResponseParser
import com.vk.api.sdk.VKHttpPostCall
import com.vk.api.sdk.VKMethodCall
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException
import com.vk.api.sdk.internal.ApiCommand

import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

class VKPhotosUploadWallCommand
constructor(private val photoUri: Uri,
                                    private val photoFileName: String,
                                    private val userId: Int = 0,
                                    private val groupId: Int = 0,
                                    private val latitude: Double? = null,
                                    private val longitude: Double? = null,
                                    private val caption: String? = null,
                                    private val progressListener: VKApiProgressListener? = null) : ApiCommand<Photo>() {

    companion object {
        /**
         * Retry count for the multipart POST to the upload host only.
         */
        const val RETRY_COUNT = 3
    }

    // Only group_id can be added at this step, and only when groupId is non-zero. userId is not
    // sent here.
    private fun getServerUploadInfo(manager: VKApiManager): VKPhotoServerUploadInfo {
        val builder = VKMethodCall.Builder()
                .method("photos.getWallUploadServer")
                .version(manager.config.version)

        //Если размещение на стену пользователя (user_id не указан и group_id не указан)
        //иначе указываем один из этих параметров
        if (groupId != 0) builder.args("group_id", groupId)

        return manager.execute(builder.build(), ServerPhotoUploadInfoParser())
    }

    // The file is posted under photoFileName with a five-minute timeout and three retries. The
    // save call then forwards the host's server, photo and hash.
    private fun uploadPhoto(uri: Uri, info: VKPhotoServerUploadInfo, manager: VKApiManager, listener: VKApiProgressListener? = null): Photo {
        val call = VKHttpPostCall.Builder()
                .url(info.uploadUrl)
                .args("photo", uri, photoFileName)
                .timeout(TimeUnit.MINUTES.toMillis(5))
                .retryCount(RETRY_COUNT)
                .build()
        // Progress callbacks cover only this transfer.
        val fileUploadInfo: VKPhotoFileUploadInfo = manager.execute(call, listener, FileUploadInfoParser())
        val builder = VKMethodCall.Builder()
                .method("photos.saveWallPhoto")
                .args("server", fileUploadInfo.server)
                .args("photo", fileUploadInfo.photo)
                .args("hash", fileUploadInfo.hash)
                .version(manager.config.version)

        //Если размещение на стену пользователя (user_id не указан и group_id не указан)
        //иначе указываем один из этих параметров
        if (userId != 0) builder.args("user_id", userId)
        // groupId is repeated here so that saving targets the same group that the upload server
        // was requested for.
        if (groupId != 0) builder.args("group_id", groupId)
        // Latitude and longitude are checked separately, so either one can be sent without the
        // other.
        if (latitude != null) builder.args("latitude", latitude)
        if (longitude != null) builder.args("longitude", longitude)
        // Null and "" both result in no caption parameter.
        if (!caption.isNullOrEmpty()) builder.args("caption", caption)

        return manager.execute(builder.build(), SaveInfoParser())
    }

    // Runs the upload server request first because its uploadUrl is needed for the POST. Failures
    // propagate unchanged to the caller.
    override fun onExecute(manager: VKApiManager): Photo {
        val serverUploadInfo = getServerUploadInfo(manager)
        return uploadPhoto(photoUri, serverUploadInfo, manager, progressListener)
    }

    // Reads the object under "response". upload_url, album_id and user_id are all required, and a
    // missing one aborts the upload.
    private class ServerPhotoUploadInfoParser : VKApiResponseParser<VKPhotoServerUploadInfo> {
        override fun parse(response: String): VKPhotoServerUploadInfo {
            try {
                val json = JSONObject(response)
                        .getJSONObject("response")
                val uploadUrl = json.getString("upload_url")
                val albumId = json.getInt("album_id")
                // The parsed id is stored in VKPhotoServerUploadInfo, but the save call uses the
                // constructor's userId and not this value.
                val userId = json.getInt("user_id")

                return VKPhotoServerUploadInfo(uploadUrl, albumId, userId)
            } catch (ex: JSONException) {
                throw VKApiIllegalResponseException(ex)
            }

        }

    }

    // Reads the upload host's top-level reply, where server, photo and hash are all read as
    // strings.
    private class FileUploadInfoParser : VKApiResponseParser<VKPhotoFileUploadInfo> {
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

    // Reads the first element of the "response" array. An empty array makes getJSONObject(0)
    // throw, and the catch converts that into VKApiIllegalResponseException. Any further elements
    // are ignored.
    private class SaveInfoParser : VKApiResponseParser<Photo> {
        override fun parse(response: String): Photo {
            try {
                val json = JSONObject(response)
                        .getJSONArray("response")
                        .getJSONObject(0)
                return Photo(json)
            } catch (ex: JSONException) {
                throw VKApiIllegalResponseException(ex)
            }

        }

    }

    // Reply from step one; only uploadUrl is read afterwards.
    class VKPhotoServerUploadInfo(val uploadUrl: String, val albumId: Int, val userId: Int)

    // Unlike the message variant, server is kept as a String and forwarded unchanged to
    // photos.saveWallPhoto.
    class VKPhotoFileUploadInfo(val server: String, val photo: String, val hash: String)
}
