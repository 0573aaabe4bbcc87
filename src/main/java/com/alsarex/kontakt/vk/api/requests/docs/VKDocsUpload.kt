/*
 * Uploads a local file as a VK document inside a coroutine and reports the outcome as a
 * SyncResponse instead of throwing. execute switches to the given dispatcher and first asks the
 * API method chosen by uploadType for an upload URL. It then posts the file to that URL and saves
 * it with docs.save. Each step runs as a private ApiCommand that is awaited, and a Failure from
 * the first step ends the chain before any upload. The private parsers turn raw JSON into small
 * wrappers and rethrow malformed JSON as VKApiIllegalResponseException.
 */
package com.alsarex.kontakt.vk.api.requests.docs

import android.net.Uri
import ui.callback.Result as SyncResponse
import com.alsarex.kontakt.vk.api.model.docs.DocsSaveResponse
import com.vk.api.sdk.VKApiManager
import com.vk.api.sdk.VKApiProgressListener
import com.vk.api.sdk.VKApiResponseParser
import com.vk.api.sdk.VKHttpPostCall
import com.vk.api.sdk.VKMethodCall
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException
import com.vk.api.sdk.internal.ApiCommand
import com.vk.api.sdk.internal.await
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Загрузка документа
 *
 * docFile - путь к файлу на устройстве
 * name - имя файла
 * groupId - идентификатор группы (для загрузки в сообщество)
 * type - метка для вложения
 * peerId - идентификатор назначения (отвечаемого пользователя или беседы)
 * uploadType [TYPE_DOCS, TYPE_WALL, TYPE_MSG]
 */
class VKDocsUpload(
        private val docFile: File,
        private val name: String,
        private val groupId: Int = 0,
        private val type: String = "",
        private val peerId: Long = 0L,
        private val dispatcher: CoroutineDispatcher,
        private val progressListener: VKApiProgressListener,
        uploadType: Int
) {
    /**
     * Chosen once at construction; any uploadType other than the three constants leaves an empty
     * method name.
     */
    private val methodName = when (uploadType) {
        TYPE_WALL -> "docs.getWallUploadServer"
        TYPE_MSG -> "docs.getMessagesUploadServer"
        TYPE_DOCS -> "docs.getUploadServer"
        else -> ""
    }

    /**
     * Any exception from the awaited request, including a parse error, is returned as a Failure
     * carrying its toString text. The VK error object is attached only when the exception is a
     * VKApiExecutionException, otherwise null.
     */
    private suspend fun getServerUploadInfo(): SyncResponse<VKDocServerUploadInfo> {
        return try {
            val method = VKDocsGetWallUploadServer(
                    groupId, methodName, type, peerId
            )

            SyncResponse.Success(method.await())
        } catch (e: Exception) {
            SyncResponse.Failure(e.toString(), e as? VKApiExecutionException)
        }
    }

    /**
     * The request both posts the file and calls docs.save, so a Success here means the document is
     * already saved; errors are wrapped the same way as in getServerUploadInfo.
     */
    private suspend fun uploadDocToServer(server: String): SyncResponse<DocsSaveResponse> {
        return try {
            val method = VKDocsSaveRequest(
                    server, docFile, name, progressListener
            )

            SyncResponse.Success(method.await())
        } catch (e: Exception) {
            SyncResponse.Failure(e.toString(), e as? VKApiExecutionException)
        }
    }

    /**
     * Both steps run on dispatcher in order, because the upload needs the URL from the first step;
     * a Failure from that step is returned as it is.
     */
    suspend fun execute(): SyncResponse<DocsSaveResponse> {
        return withContext(dispatcher) {
            val serverInfoResult = getServerUploadInfo()
            if (serverInfoResult is SyncResponse.Failure) {
                serverInfoResult
            } else {
                // Anything that is not a Failure is taken here to be a Success, so that its upload
                // URL can be read.
                serverInfoResult as SyncResponse.Success<VKDocServerUploadInfo>
                uploadDocToServer(serverInfoResult.result.uploadUrl)
            }
        }
    }

    /**
     * Posts the file to the upload URL and then passes the returned file token to docs.save; name
     * serves as both the multipart file name and the document title.
     */
    private class VKDocsSaveRequest(
            private val serverInfo: String,
            private val docFile: File,
            private val name: String,
            private val progressListener: VKApiProgressListener
    ) : ApiCommand<DocsSaveResponse>() {
        override fun onExecute(manager: VKApiManager): DocsSaveResponse {
            // Each try may take up to five minutes, and only this POST is retried, up to
            // RETRY_COUNT times, with progress sent to progressListener; only the "file" field of
            // the reply is kept.
            val serverResponse = manager.execute(
                    VKHttpPostCall.Builder()
                            .url(serverInfo)
                            .args("file", Uri.fromFile(docFile), name)
                            .timeout(TimeUnit.MINUTES.toMillis(5))
                            .retryCount(RETRY_COUNT)
                            .build(), progressListener,
                    FileUploadInfoParser()
            ).file

            return manager.execute(
                    VKMethodCall.Builder()
                            .method("docs.save")
                            .args("file", serverResponse)
                            .args("title", name)
                            .version(manager.config.version)
                            .build(),
                    SaveInfoParser()
            )
        }
    }

    private class VKDocsGetWallUploadServer(
            private val groupId: Int,
            private val methodName: String,
            private val type: String,
            private val peerId: Long
    ) : ApiCommand<VKDocServerUploadInfo>() {

        /**
         * This command serves all three upload-server methods. Each optional argument is sent only
         * when set, so groupId 0, type "" and peerId 5 send just peer_id.
         */
        override fun onExecute(manager: VKApiManager): VKDocServerUploadInfo {
            val method = VKMethodCall.Builder()
                    .method(methodName)
                    .version(manager.config.version)

            if (groupId != 0) {
                method.args("group_id", groupId)
            }

            if (type.isNotEmpty()) {
                method.args("type", type)
            }

            if (peerId != 0L) {
                method.args("peer_id", peerId)
            }

            return manager.execute(method.build(), ServerDocUploadInfoParser())
        }

    }

    /**
     * The upload server replies with a top-level "file" field rather than a "response" wrapper; a
     * missing field or malformed JSON becomes VKApiIllegalResponseException.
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

    /**
     * The whole reply object goes to DocsSaveResponse, and a JSONException from either the parsing
     * or that constructor is converted.
     */
    private class SaveInfoParser : VKApiResponseParser<DocsSaveResponse> {
        override fun parse(response: String): DocsSaveResponse {
            try {
                return DocsSaveResponse(JSONObject(response))
            } catch (e: JSONException) {
                throw VKApiIllegalResponseException(e)
            }
        }
    }

    /**
     * Wrappers that keep the upload URL and the uploaded file token apart from other strings.
     */
    @JvmInline
    private value class VKDocServerUploadInfo(val uploadUrl: String)

    @JvmInline
    private value class VKFileUploadInfo(val file: String)


    /**
     * The URL is read from response.upload_url; if either level is missing, the same exception
     * conversion applies.
     */
    private class ServerDocUploadInfoParser : VKApiResponseParser<VKDocServerUploadInfo> {
        override fun parse(response: String): VKDocServerUploadInfo {
            try {
                return VKDocServerUploadInfo(JSONObject(response).getJSONObject("response").getString("upload_url"))
            } catch (e: JSONException) {
                throw VKApiIllegalResponseException(e)
            }
        }
    }

    companion object {
        /**
         * Values for the uploadType constructor argument.
         */
        const val TYPE_DOCS = 2
        const val TYPE_WALL = 0
        const val TYPE_MSG = 1

        private const val RETRY_COUNT = 3
    }
}
