/*
 * Uploads a document for a wall post in three steps: docs.getWallUploadServer supplies an upload
 * URL, the Uri's content is posted there, and docs.save stores the result under docFileName. Each
 * step consumes the previous step's output, so onExecute must keep this order. Parsing failures in
 * any step surface as VKApiIllegalResponseException and stop the steps that follow.
 */
package com.alsarex.kontakt.vk.api.requests.docs

import android.net.Uri

import com.alsarex.kontakt.vk.api.model.docs.DocsSaveResponse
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

open class VKDocsUploadWallCommand(
    private val docUri: Uri,
    private val docFileName: String,
    private val groupId: Int = 0,
    private val tags: String? = null,
    private val progressListener: VKApiProgressListener? = null
) : ApiCommand<DocsSaveResponse>() {

    /**
     * The first step's URL feeds the second step, and exceptions are not caught here.
     */
    override fun onExecute(manager: VKApiManager): DocsSaveResponse {
        val uploadServerInfo = getServerUploadInfo(manager)
        return uploadDoc(docUri, uploadServerInfo, manager, progressListener)
    }

    /**
     * Holds the URL returned by the server request until the file post uses it.
     */
    class VKDocServerUploadInfo(val uploadUrl: String)
    /**
     * Holds the token from the upload server's answer for the docs.save call.
     */
    class VKFileUploadInfo(val file: String)

    private fun getServerUploadInfo(manager: VKApiManager): VKDocServerUploadInfo {
        val docServerRequest = VKMethodCall.Builder()
            .method("docs.getWallUploadServer")
            .version(manager.config.version)

        /**
         * The default groupId of 0 sends no group_id at all.
         */
        if (groupId != 0) {
            docServerRequest.args("group_id", groupId)
        }

        return manager.execute(docServerRequest.build(), ServerDocUploadInfoParser())
    }

    private fun uploadDoc(
        docUri: Uri,
        info: VKDocServerUploadInfo,
        manager: VKApiManager,
        progressListener: VKApiProgressListener? = null
    ): DocsSaveResponse {
        // Sends the file as the "file" field named docFileName, with a 300,000 ms (five-minute)
        // timeout.
        val docFileUploadRequest = VKHttpPostCall.Builder()
            .url(info.uploadUrl)
            .args("file", docUri, docFileName)
            .timeout(TimeUnit.MINUTES.toMillis(5))
            .retryCount(RETRY_COUNT)
            .build()
        // The progress listener applies to this transfer only; the upload server's raw JSON is
        // read by FileUploadInfoParser.
        val fileUploadInfo = manager.execute(docFileUploadRequest, progressListener, FileUploadInfoParser())
        val docSaveRequest = VKMethodCall.Builder()
            .method("docs.save")
            .args("file", fileUploadInfo.file)
            .args("title", docFileName)
            .version(manager.config.version)

        // Tags are sent only when they are non-null and non-empty.
        if (!tags.isNullOrEmpty()) {
            docSaveRequest.args("tags", tags)
        }

        return manager.execute(docSaveRequest.build(), SaveInfoParser())
    }

    private class ServerDocUploadInfoParser : VKApiResponseParser<VKDocServerUploadInfo> {
        /**
         * The URL sits inside the "response" object, and any JSONException is converted to the
         * SDK's illegal-response exception.
         */
        override fun parse(response: String): VKDocServerUploadInfo {
            return try {
                val uploadUrl = JSONObject(response)
                    .getJSONObject("response")
                    .getString("upload_url")
                VKDocServerUploadInfo(uploadUrl)
            } catch (e: JSONException) {
                throw VKApiIllegalResponseException(e)
            }
        }
    }

    private class FileUploadInfoParser : VKApiResponseParser<VKFileUploadInfo> {
        /**
         * "file" is read from the top level because the upload server's answer has no "response"
         * wrapper.
         */
        override fun parse(response: String): VKFileUploadInfo {
            return try {
                val file = JSONObject(response)
                    .getString("file")
                VKFileUploadInfo(file)
            } catch (e: JSONException) {
                throw VKApiIllegalResponseException(e)
            }
        }
    }

    private class SaveInfoParser : VKApiResponseParser<DocsSaveResponse> {
        /**
         * The entire JSON object goes to DocsSaveResponse unchanged.
         */
        override fun parse(response: String): DocsSaveResponse {
            return try {
                DocsSaveResponse(
                    JSONObject(response)
                )
            } catch (e: JSONException) {
                throw VKApiIllegalResponseException(e)
            }
        }
    }

    companion object {
        /**
         * Retry limit for the file post alone.
         */
        const val RETRY_COUNT = 3
    }
}
