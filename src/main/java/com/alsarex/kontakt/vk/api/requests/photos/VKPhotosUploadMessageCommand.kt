/*
 * Uploads one photo for use in messages through a three-step chain started by onExecute. First
 * photos.getMessagesUploadServer supplies an upload URL, then the file behind the Uri is POSTed
 * there, and finally photos.saveMessagesPhoto is called with the server, photo and hash that the
 * upload host returned. Each step runs through VKApiManager.execute with its own private parser,
 * and every parser converts a JSONException into VKApiIllegalResponseException. A malformed reply
 * therefore stops the chain at that step. The order is fixed because each step consumes the
 * previous step's output.
 */
package com.alsarex.kontakt.vk.api.requests.photos

import android.net.Uri

import com.alsarex.kontakt.model.VKPhotosList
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

class VKPhotosUploadMessageCommand
constructor(private val photoUri: Uri,
                          private val photoFileName: String,
                          private val peerId: Long = 0,
                          private val progressListener: VKApiProgressListener? = null)
    : ApiCommand<VKPhotosList>() {

    companion object {
        /**
         * Applied only to the file POST. The two method calls set no retry count here.
         */
        const val RETRY_COUNT = 3
    }

    // Step one. peer_id is sent only when non-zero, so the default 0 leaves it out of the request.
    private fun getServerUploadInfo(manager: VKApiManager): VKPhotoServerUploadInfo {
        val builder = VKMethodCall.Builder()
                .method("photos.getMessagesUploadServer")
                .version(manager.config.version)

        if (peerId != 0L) builder.args("peer_id", peerId)

        return manager.execute(builder.build(), ServerPhotoUploadInfoParser())
    }

    // Steps two and three. The photo is posted as the multipart field "photo" under photoFileName
    // with a five-minute timeout. The save call then receives the host's values unchanged.
    private fun uploadPhoto(uri: Uri, info: VKPhotoServerUploadInfo, manager: VKApiManager, listener: VKApiProgressListener? = null): VKPhotosList {
        val call = VKHttpPostCall.Builder()
                .url(info.uploadUrl)
                .args("photo", uri, photoFileName)
                .timeout(TimeUnit.MINUTES.toMillis(5))
                .retryCount(RETRY_COUNT)
                .build()
        // The progress listener is attached only to this POST, so reported progress covers the
        // file transfer and not the two method calls.
        val fileUploadInfo: VKPhotoFileUploadInfo = manager.execute(call, listener, FileUploadInfoParser())
        val builder = VKMethodCall.Builder()
                .method("photos.saveMessagesPhoto")
                .args("server", fileUploadInfo.server)
                .args("photo", fileUploadInfo.photo)
                .args("hash", fileUploadInfo.hash)
                .version(manager.config.version)

        return manager.execute(builder.build(), SaveInfoParser())
    }

    // Runs the steps in sequence on the calling thread. Any exception from a step propagates to
    // the caller, and nothing is saved after a failed upload.
    override fun onExecute(manager: VKApiManager): VKPhotosList {
        val serverUploadInfo = getServerUploadInfo(manager)
        return uploadPhoto(photoUri, serverUploadInfo, manager, progressListener)
    }

    // upload_url and album_id must be present under "response", otherwise the step throws.
    // group_id falls back to 0 when absent.
    private class ServerPhotoUploadInfoParser : VKApiResponseParser<VKPhotoServerUploadInfo> {
        override fun parse(response: String): VKPhotoServerUploadInfo {
            try {
                val json = JSONObject(response)
                        .getJSONObject("response")
                val uploadUrl = json.getString("upload_url")
                val albumId = json.getInt("album_id")
                val groupId = json.optInt("group_id", 0)

                return VKPhotoServerUploadInfo(uploadUrl, albumId, groupId)
            } catch (ex: JSONException) {
                throw VKApiIllegalResponseException(ex)
            }
        }
    }

    // The upload host's reply is read at top level rather than under "response". Here server must
    // parse as an integer.
    private class FileUploadInfoParser : VKApiResponseParser<VKPhotoFileUploadInfo> {
        override fun parse(response: String): VKPhotoFileUploadInfo {
            try {
                val json = JSONObject(response)

                val server = json.getInt("server")
                val photo = json.getString("photo")
                val hash = json.getString("hash")

                return VKPhotoFileUploadInfo(server, photo, hash)
            } catch (ex: JSONException) {
                throw VKApiIllegalResponseException(ex)
            }

        }
    }

    // Passes the whole reply object to VKPhotosList without unwrapping it. Only a JSONException is
    // converted, and other exceptions pass through unchanged.
    private class SaveInfoParser : VKApiResponseParser<VKPhotosList> {
        override fun parse(response: String): VKPhotosList =
                try {
                    val json = JSONObject(response)
                    VKPhotosList(json)
                } catch (ex: JSONException) {
                    throw VKApiIllegalResponseException(ex)
                }
    }

    // Holds step one's reply; uploadPhoto reads its uploadUrl.
    class VKPhotoServerUploadInfo(val uploadUrl: String, val albumId: Int, val groupId: Int)

    // Carries the upload host's server, photo and hash, which are forwarded as-is to
    // photos.saveMessagesPhoto.
    class VKPhotoFileUploadInfo(val server: Int, val photo: String, val hash: String)

}
