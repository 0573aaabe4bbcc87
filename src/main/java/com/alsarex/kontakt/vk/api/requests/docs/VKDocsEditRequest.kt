/*
 * Builds a docs.edit call for one document and returns the reply JSON as is.
 */
package com.alsarex.kontakt.vk.api.requests.docs

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKDocsEditRequest(
        ownerId: Int,
        docId: Int,
        title: String? = null,
        tags: String? = null
) : VKRequest<JSONObject>("docs.edit") {
    init {
        addParam("owner_id", ownerId)
        addParam("doc_id", docId)
        // title and tags are each sent only when they are non-null and non-empty, so passing an
        // empty string sends nothing for that field.
        if (!title.isNullOrEmpty()) {
            addParam("title", title)
        }
        if (!tags.isNullOrEmpty()) {
            addParam("tags", tags)
        }
    }

    override fun parse(r: JSONObject): JSONObject = r
}
