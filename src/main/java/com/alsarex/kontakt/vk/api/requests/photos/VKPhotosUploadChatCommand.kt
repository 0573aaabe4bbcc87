/*
 * Sets a chat's photo with three calls that must run in this order. photos.getChatUploadServer
 * yields an upload URL, and the image at the given Uri is posted there as the "photo" part under
 * the given file name. The string from the upload reply is then passed as "file" to
 * messages.setChatPhoto. Each step needs the previous step's parsed result, and malformed JSON at
 * either parsing step is rethrown as VKApiIllegalResponseException. The final reply is returned
 * unparsed as the command's result.
 */
package com.alsarex.kontakt.vk.api.requests.photos

import android.net.Uri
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

open class VKPhotosUploadChatCommand(
        private val photoUri: Uri,
        private val photoFileName: String,
        private val chatId: Int = 0,
        private val cropX: Int = 0,
        private val cropY: Int = 0,
        private val cropWidth: Int = 0,
        private val progressListener: VKApiProgressListener? = null
) : ApiCommand<String>() {

    /**
     * Posts the file with a five-minute timeout and RETRY_COUNT retries, reporting progress to
     * listener when one is given, then hands the upload reply straight on as the "file" argument
     * of messages.setChatPhoto.
     */
    private fun uploadPhoto(
            uri: Uri,
            uploadUrl: String,
            api: VKApiManager,
            listener: VKApiProgressListener? = null
    ): String {
        val response = api.execute(
                VKHttpPostCall.Builder()
                        .url(uploadUrl)
                        .args("photo", uri, photoFileName)
                        .timeout(TimeUnit.MINUTES.toMillis(5))
                        .retryCount(RETRY_COUNT)
                        .build(),
                listener, FileUploadInfoParser()
        )

        return api.execute(
                VKMethodCall.Builder()
                        .method("messages.setChatPhoto")
                        .args("file", response)
                        .version(api.config.version)
                        .build(),
                SaveInfoParser()
        )
    }

    /**
     * Each optional argument is added only when non-zero, so the default 0 means omitted; for
     * example cropX = 0 sends no crop_x at all, while cropX = 10 sends crop_x=10.
     */
    private fun getServerUploadInfo(api: VKApiManager): String {
        val ulBuilder = VKMethodCall.Builder()
                .method("photos.getChatUploadServer")
                .version(api.config.version)

        if (chatId != 0) {
            ulBuilder.args("chat_id", chatId)
        }
        if (cropX != 0) {
            ulBuilder.args("crop_x", cropX)
        }
        if (cropY != 0) {
            ulBuilder.args("crop_y", cropY)
        }
        if (cropWidth != 0) {
            ulBuilder.args("crop_width", cropWidth)
        }
        return api.execute(ulBuilder.build(), ServerPhotoUploadInfoParser())
    }

    /**
     * The upload URL is fetched first because uploadPhoto posts to it.
     */
    override fun onExecute(api: VKApiManager): String {
        val photoUploadInfo = getServerUploadInfo(api)
        return uploadPhoto(photoUri, photoUploadInfo, api, progressListener)
    }

    class VKPhotoFileUploadInfo(val server: String, val photo: String, val hash: String)

    class VKPhotoServerUploadInfo(val uploadUrl: String, val albumId: Int, val userId: Int)

    /**
     * Reads response.upload_url, so {"response":{"upload_url":"u"}} yields "u"; a missing object
     * or field raises JSONException, converted below.
     */
    private class ServerPhotoUploadInfoParser : VKApiResponseParser<String> {

        override fun parse(response: String): String {
            try {
                val obj = JSONObject(response)
                return obj.getJSONObject("response").getString("upload_url")
            } catch (e: JSONException) {
                throw VKApiIllegalResponseException(e)
            }
        }
    }

    private class SaveInfoParser : VKApiResponseParser<String> {

        /**
         * Passes the raw JSON of the setChatPhoto reply through unchanged, leaving any parsing to
         * the caller.
         */
        override fun parse(response: String): String {
            return response
        }
    }

    private class FileUploadInfoParser : VKApiResponseParser<String> {

        /**
         * Returns the top-level "response" field of the upload reply as a string; if it is absent,
         * JSONException is converted below.
         */
        override fun parse(response: String): String {
            try {
                val obj = JSONObject(response)
                return obj.getString("response")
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
