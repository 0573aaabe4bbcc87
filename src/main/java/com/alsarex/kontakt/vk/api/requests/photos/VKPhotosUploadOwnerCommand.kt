/*
 * Sets an owner's main photo in three steps. It fetches an upload URL with
 * photos.getOwnerPhotoUploadServer, copies the Uri's content into a file in cacheDir, and posts
 * that file. It then saves the result with photos.saveOwnerPhoto. The upload is sent from a plain
 * file Uri rather than the original Uri. The upload reply is parsed into server, photo and hash,
 * which go unchanged to the save call, and the save call's raw JSON reply becomes the command's
 * result. Missing or mistyped JSON fields are rethrown as VKApiIllegalResponseException.
 */
package com.alsarex.kontakt.vk.api.requests.photos

import android.content.ContentResolver
import android.net.Uri
import com.vk.api.sdk.VKApiManager
import com.vk.api.sdk.VKApiProgressListener
import com.vk.api.sdk.VKApiResponseParser
import com.vk.api.sdk.VKHttpPostCall
import com.vk.api.sdk.VKMethodCall
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException
import com.vk.api.sdk.internal.ApiCommand
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

open class VKPhotosUploadOwnerCommand(
        private val photoUri: Uri,
        private val contentResolver: ContentResolver,
        private val cacheDir: String,
        private val ownerId: Int = 0,
        private val squareCrop: String? = null,
        private val progressListener: VKApiProgressListener? = null
) : ApiCommand<String>() {

    /**
     * Needs the URL from getServerUploadInfo, so it runs second; progress of the upload POST goes
     * to progressListener.
     */
    private fun uploadPhoto(info: VKOwnerPhotoServerUploadInfo, api: VKApiManager): String {
        // Copy the content into a temporary file in the cache dir so it can be uploaded as a file
        val inStream = contentResolver.openInputStream(photoUri)
        // The path is fixed, so every run writes the same cache file and replaces its earlier
        // content.
        val outputFile = File("$cacheDir/tempimg.png")
        // use closes the input stream even if copying throws, and the inner use closes the output
        // stream; a null stream from openInputStream skips the copy, leaving the freshly truncated
        // file empty.
        inStream.use { input ->
            FileOutputStream(outputFile).use { out -> input?.copyTo(out) }
        }
        val call = VKHttpPostCall.Builder()
                .url(info.uploadUrl)
                .args("photo", Uri.fromFile(outputFile))
                .timeout(TimeUnit.MINUTES.toMillis(5))
                .retryCount(RETRY_COUNT)
        // _square_crop is sent only for a non-empty value; both null and "" leave it out.
        if (!squareCrop.isNullOrEmpty()) {
            call.args("_square_crop", squareCrop)
        }
        val response = api.execute(
                call.build(),
                progressListener, FileUploadInfoParser()
        )
        return api.execute(VKMethodCall.Builder()
                .method("photos.saveOwnerPhoto")
                .args("server", response.server)
                .args("photo", response.photo)
                .args("hash", response.hash)
                .version(api.config.version)
                .build(), SaveInfoParser())
    }

    /**
     * owner_id is added only when non-zero; with the default 0 the argument is omitted.
     */
    private fun getServerUploadInfo(api: VKApiManager): VKOwnerPhotoServerUploadInfo {
        val ulBuilder = VKMethodCall.Builder()
                .method("photos.getOwnerPhotoUploadServer")
                .version(api.config.version)
        if (ownerId != 0) {
            ulBuilder.args("owner_id", ownerId)
        }
        return api.execute(ulBuilder.build(), ServerPhotoUploadInfoParser())
    }

    override fun onExecute(api: VKApiManager): String {
        val photoUploadInfo = getServerUploadInfo(api)
        return uploadPhoto(photoUploadInfo, api)
    }

    /**
     * messageCode and profileAid are plain constructor parameters, not properties, so their parsed
     * values are not kept on the object.
     */
    class VKPhotoFileUploadInfo(
            val server: Int,
            val photo: String,
            val hash: String,
            val mid: Int,
            messageCode: Int,
            profileAid: Int
    )

    class VKOwnerPhotoServerUploadInfo(val uploadUrl: String)

    private class ServerPhotoUploadInfoParser : VKApiResponseParser<VKOwnerPhotoServerUploadInfo> {

        /**
         * Wraps response.upload_url from the lookup reply; a missing object or field raises
         * JSONException, converted below.
         */
        override fun parse(response: String): VKOwnerPhotoServerUploadInfo {
            try {
                val obj = JSONObject(response)
                return VKOwnerPhotoServerUploadInfo(obj.getJSONObject("response").getString("upload_url"))
            } catch (e: JSONException) {
                throw VKApiIllegalResponseException(e)
            }
        }
    }

    private class SaveInfoParser : VKApiResponseParser<String> {

        /**
         * Returns the saveOwnerPhoto reply as raw JSON text.
         */
        override fun parse(response: String): String {
            return response
        }
    }

    private class FileUploadInfoParser : VKApiResponseParser<VKPhotoFileUploadInfo> {

        /**
         * Reads six top-level fields of the upload reply. All must be present, and server, mid,
         * message_code and profile_aid must convert to int. Otherwise JSONException is thrown and
         * converted below.
         */
        override fun parse(response: String): VKPhotoFileUploadInfo {
            try {
                val obj = JSONObject(response)
                return VKPhotoFileUploadInfo(
                        obj.getInt("server"),
                        obj.getString("photo"),
                        obj.getString("hash"),
                        obj.getInt("mid"),
                        obj.getInt("message_code"),
                        obj.getInt("profile_aid")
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
