/*
 * Uploads an owner cover photo and returns it as a Photo. photos.getOwnerCoverPhotoUploadServer is
 * called first, with an optional group and crop bounds, to obtain an upload URL. The image at the
 * Uri is posted there under photoFileName. The photo and hash from that reply are passed to
 * photos.saveOwnerCoverPhoto, and the first element of the save reply's array becomes the Photo.
 * Any JSON parse failure along the way surfaces as VKApiIllegalResponseException.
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

open class VKPhotosUploadOwnerCoverCommand(
        private val photoUri: Uri,
        private val photoFileName: String,
        private val groupId: Int = 0,
        private val cropX: Int = -1,
        private val cropY: Int = -1,
        private val cropX2: Int = -1,
        private val cropY2: Int = -1,
        private val progressListener: VKApiProgressListener? = null
) : ApiCommand<Photo>() {

    /**
     * Uses a five-minute timeout and RETRY_COUNT retries for the POST; only photo and hash from
     * the upload reply are forwarded to the save call.
     */
    private fun uploadPhoto(uri: Uri,
                            info: VKCoverPhotoServerUploadInfo,
                            api: VKApiManager,
                            listener: VKApiProgressListener? = null): Photo {
        val response = api.execute(
                VKHttpPostCall.Builder()
                        .url(info.uploadUrl)
                        .args("photo", uri, photoFileName)
                        .timeout(TimeUnit.MINUTES.toMillis(5))
                        .retryCount(RETRY_COUNT)
                        .build(),
                listener, FileUploadInfoParser()
        )

        return api.execute(VKMethodCall.Builder()
                .method("photos.saveOwnerCoverPhoto")
                .args("photo", response.photo)
                .args("hash", response.hash)
                .version(api.config.version)
                .build(), SaveInfoParser())
    }

    /**
     * group_id is omitted at 0, but crop values default to -1 and are sent whenever they are >= 0,
     * so a crop coordinate of 0 is sent. For example, cropX = 0 and cropY = -1 add only crop_x=0.
     */
    private fun getServerUploadInfo(api: VKApiManager): VKCoverPhotoServerUploadInfo {
        val ulBuilder = VKMethodCall.Builder()
                .method("photos.getOwnerCoverPhotoUploadServer")
                .version(api.config.version)
        if (groupId != 0) {
            ulBuilder.args("group_id", groupId)
        }
        if (cropX >= 0) {
            ulBuilder.args("crop_x", cropX)
        }
        if (cropY >= 0) {
            ulBuilder.args("crop_y", cropY)
        }
        if (cropX2 >= 0) {
            ulBuilder.args("crop_x2", cropX2)
        }
        if (cropY2 >= 0) {
            ulBuilder.args("crop_y2", cropY2)
        }
        return api.execute(ulBuilder.build(), ServerCoverPhotoUploadInfoParser())
    }

    /**
     * The upload URL is fetched first because uploadPhoto posts to it.
     */
    override fun onExecute(api: VKApiManager): Photo {
        val photoUploadInfo = getServerUploadInfo(api)
        return uploadPhoto(photoUri, photoUploadInfo, api, progressListener)
    }

    class VKCoverPhotoFileUploadInfo(val photo: String, val hash: String)

    class VKCoverPhotoServerUploadInfo(val uploadUrl: String)

    private class ServerCoverPhotoUploadInfoParser : VKApiResponseParser<VKCoverPhotoServerUploadInfo> {
        /**
         * Wraps response.upload_url; a missing object or field raises JSONException, converted
         * below.
         */
        override fun parse(response: String): VKCoverPhotoServerUploadInfo {
            try {
                val obj = JSONObject(response)
                return VKCoverPhotoServerUploadInfo(obj.getJSONObject("response").getString("upload_url"))
            } catch (e: JSONException) {
                throw VKApiIllegalResponseException(e)
            }
        }
    }

    private class SaveInfoParser : VKApiResponseParser<Photo> {

        /**
         * Expects "response" to be a non-empty array, and only element 0 becomes a Photo. An empty
         * array, or an object in the array's place, raises JSONException, which is converted
         * below.
         */
        override fun parse(response: String): Photo {
            try {
                val obj = JSONObject(response).getJSONArray("response").getJSONObject(0)
                return Photo(obj)
            } catch (e: JSONException) {
                throw VKApiIllegalResponseException(e)
            }
        }
    }

    private class FileUploadInfoParser : VKApiResponseParser<VKCoverPhotoFileUploadInfo> {

        /**
         * Reads the top-level photo and hash strings; if either is missing, JSONException is
         * converted below.
         */
        override fun parse(response: String): VKCoverPhotoFileUploadInfo {
            try {
                val obj = JSONObject(response)
                return VKCoverPhotoFileUploadInfo(
                        obj.getString("photo"),
                        obj.getString("hash")
                )
            } catch (e: JSONException) {
                throw VKApiIllegalResponseException(e)
            }
        }
    }

    companion object {
        /**
         * Number of retries for the upload POST in uploadPhoto.
         */
        const val RETRY_COUNT = 3
    }
}
