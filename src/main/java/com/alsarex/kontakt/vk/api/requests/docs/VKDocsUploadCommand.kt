/*
 * Uploads a document from a Uri as one synchronous ApiCommand and throws on any failure instead of
 * returning a result wrapper. onExecute gets an upload URL from docs.getUploadServer and posts the
 * file there. It then calls docs.save with the returned file token, the file name as title and
 * optional tags. All three calls go through the same VKApiManager, and each parser turns malformed
 * JSON into VKApiIllegalResponseException.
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

/**
 * Загрузка документа
 *
 * docUri - путь к файлу на устройстве
 * groupId - идентификатор группы (для загрузки в сообщество)
 * tags - метки для документа
 */
open class VKDocsUploadCommand(private val docUri: Uri,
                               private val docFileName: String,
                               private val groupId: Int = 0,
                               private val tags: String? = null,
                               private val progressListener: VKApiProgressListener? = null) : ApiCommand<DocsSaveResponse>() {
    /**
     * group_id is the only optional argument; when groupId is 0, the URL is requested without it.
     */
    private fun getServerUploadInfo(manager: VKApiManager): VKDocServerUploadInfo {
        val builder = VKMethodCall.Builder()
                .method("docs.getUploadServer")
                .version(manager.config.version)

        if (groupId != 0) {
            builder.args("group_id", groupId)
        }

        return manager.execute(builder.build(), ServerDocUploadInfoParser())
    }

    /**
     * The progressListener parameter shadows the field, and onExecute passes the field in. Each
     * upload try allows five minutes, up to RETRY_COUNT tries, and docFileName is both the
     * multipart file name and the document title.
     */
    private fun uploadDoc(uri: Uri, info: VKDocServerUploadInfo, manager: VKApiManager,
                          progressListener: VKApiProgressListener? = null): DocsSaveResponse {
        val data = manager.execute(VKHttpPostCall.Builder()
                .url(info.uploadUrl)
                .args("file", uri, docFileName)
                .timeout(TimeUnit.MINUTES.toMillis(5))
                .retryCount(RETRY_COUNT)
                .build(), progressListener, FileUploadInfoParser())

        val builder = VKMethodCall.Builder()
                .method("docs.save")
                .args("file", data.file)
                .args("title", docFileName)
                .version(manager.config.version)

        // Tags are sent only when they are neither null nor empty, so null and "" behave the same.
        if (!tags.isNullOrEmpty()) {
            builder.args("tags", tags)
        }

        return manager.execute(builder.build(), SaveInfoParser())
    }

    /**
     * Order matters, because the second call needs the upload URL from the first; an exception
     * from either call propagates out of the command.
     */
    override fun onExecute(manager: VKApiManager): DocsSaveResponse {
        val serverInfo = getServerUploadInfo(manager)

        return uploadDoc(docUri, serverInfo, manager, progressListener)
    }

    private class VKDocServerUploadInfo internal constructor(val uploadUrl: String)

    /**
     * Reads the top-level "file" field of the upload server's reply; bad JSON becomes
     * VKApiIllegalResponseException.
     */
    private class FileUploadInfoParser : VKApiResponseParser<VKFileUploadInfo> {
        override fun parse(response: String): VKFileUploadInfo {
            try {
                return VKFileUploadInfo(JSONObject(response).getString("file"))
            } catch (e: JSONException) {
                throw VKApiIllegalResponseException(e)
            }
        }
    }

    private class SaveInfoParser : VKApiResponseParser<DocsSaveResponse> {
        override fun parse(response: String): DocsSaveResponse {
            try {
                return DocsSaveResponse(JSONObject(response));
            } catch (e: JSONException) {
                throw VKApiIllegalResponseException(e)
            }
        }
    }

    /**
     * Expects the URL under response.upload_url of the API reply.
     */
    private class ServerDocUploadInfoParser : VKApiResponseParser<VKDocServerUploadInfo> {
        override fun parse(response: String): VKDocServerUploadInfo {
            try {
                return VKDocServerUploadInfo(JSONObject(response)
                        .getJSONObject("response")
                        .getString("upload_url"))
            } catch (e: JSONException) {
                throw VKApiIllegalResponseException(e)
            }
        }
    }

    private class VKFileUploadInfo internal constructor(val file: String)

    companion object {
        /**
         * Used only by the file POST; the docs.getUploadServer and docs.save calls set no retry
         * count here.
         */
        const val RETRY_COUNT = 3
    }
}
