/*
 * Wraps VK document calls for editing, adding, deleting, listing and searching the documents of an
 * owner. Edit, add and delete reject a zero ownerId or docId with code -3 before anything is sent.
 * They wrap the caller's callback in an adapter that hands the raw JSON to APIManager, while get
 * and search pass their typed callback straight to VK.execute. The object keeps no state, and a
 * null callback drops both results and validation errors.
 */
package app.vk.api

import android.os.Bundle
import api.APIManager
import com.alsarex.kontakt.vk.api.model.VKApiGetDocsResponse
import com.alsarex.kontakt.vk.api.requests.docs.VKDocsAddRequest
import com.alsarex.kontakt.vk.api.requests.docs.VKDocsDeleteRequest
import com.alsarex.kontakt.vk.api.requests.docs.VKDocsEditRequest
import com.alsarex.kontakt.vk.api.requests.docs.VKDocsGetRequest
import com.alsarex.kontakt.vk.api.requests.docs.VKDocsSearchRequest
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import org.json.JSONObject

object DocsApi {
    /**
     * Routes an edit reply through APIManager.handleSuccessOrError and SDK failures to onError;
     * DeleteDocCallback below behaves the same way for deletions.
     */
    class EditDocCallback(private val callback: APIManager.ActionCallback?) :
        VKApiCallback<JSONObject> {
        override fun success(result: JSONObject) {
            APIManager.handleSuccessOrError(result, callback)
        }

        override fun fail(error: VKApiExecutionException) {
            callback?.onError(error)
        }
    }

    class DeleteDocCallback(private val callback: APIManager.ActionCallback?) :
        VKApiCallback<JSONObject> {
        override fun success(result: JSONObject) {
            APIManager.handleSuccessOrError(result, callback)
        }

        override fun fail(error: VKApiExecutionException) {
            callback?.onError(error)
        }
    }

    /**
     * Turns the JSON reply of docs.add into an Int result through APIManager.handleIntResponse.
     * The constructor parameter is stored in a private property, which fail also reads.
     */
    class AddDocCallback(callback: VKApiCallback<Int>?) : VKApiCallback<JSONObject> {
        private val callback: VKApiCallback<Int>? = callback
        override fun success(result: JSONObject) {
            APIManager.handleIntResponse(result, callback)
        }

        override fun fail(error: VKApiExecutionException) {
            this.callback?.fail(error)
        }
    }

    /**
     * title and tags default to null and are forwarded as given, so an edit that sets neither
     * still sends a request.
     */
    fun edit(ownerId: Int, docId: Int, title: String? = null, tags: String? = null, callback: APIManager.ActionCallback? = null) {
        if (ownerId == 0 || docId == 0) {
            callback?.onError( VKApiExecutionException(
                -3,
                "docs.edit",
                false,
                "Не задан один из параметров",
                Bundle.EMPTY
            ))
            return
        }
        VK.execute(
            VKDocsEditRequest(ownerId, docId, title, tags), EditDocCallback(callback)
        )
    }

    fun add(ownerId: Int, docId: Int, accessKey: String?, callback: VKApiCallback<Int>?) {
        // Only zero is rejected, so negative ids pass; accessKey may be null and is forwarded
        // unchanged.
        if (ownerId == 0 || docId == 0) {
            callback?.fail(
                VKApiExecutionException(
                    -3,
                    "docs.add",
                    false,
                    "Не задан один из параметров",
                    Bundle.EMPTY
                )
            )
            return
        }
        VK.execute(
            VKDocsAddRequest(ownerId, docId, accessKey), AddDocCallback(callback)
        )
    }

    fun delete(ownerId: Int, docId: Int, callback: APIManager.ActionCallback?) {
        if (ownerId == 0 || docId == 0) {
            callback?.onError(
                VKApiExecutionException(
                    -3,
                    "docs.delete",
                    false,
                    "Не задан один из параметров",
                    Bundle.EMPTY
                )
            )
            return
        }

        VK.execute(VKDocsDeleteRequest(ownerId, docId), DeleteDocCallback(callback))
    }

    /**
     * Has no validation: every argument, including an ownerId of 0 or a null type, goes straight
     * to the request. Note that count is passed before offset positionally.
     */
    fun get(
        ownerId: Int,
        offset: Int,
        count: Int,
        type: Int?,
        callback: VKApiCallback<VKApiGetDocsResponse>?
    ) {
        VK.execute(
            VKDocsGetRequest(
                count,
                offset,
                type = type,
                ownerId = ownerId
            ), callback
        )
    }

    fun search(
        query: String?,
        searchOwn: Boolean,
        count: Int,
        offset: Int,
        callback: VKApiCallback<VKApiGetDocsResponse>?
    ) {
        // Only the query is checked: null or "" fails with code -3, while count and offset are
        // forwarded unchecked.
        if (query == null || query.isEmpty()) {
            callback?.fail(
                VKApiExecutionException(
                    -3,
                    "docs.search",
                    false,
                    "Не задан один из параметров",
                    Bundle.EMPTY
                )
            )
            return
        }
        VK.execute(
            VKDocsSearchRequest(
                query,
                searchOwn,
                count,
                offset
            ), callback
        )
    }
}
