/*
 * Builds a docs.add call for the given owner and document and returns the raw JSON reply unparsed.
 */
package com.alsarex.kontakt.vk.api.requests.docs

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKDocsAddRequest(
        ownerId: Int,
        docId: Int,
        accessKey: String?
) : VKRequest<JSONObject>("docs.add") {
    init {
        addParam("owner_id", ownerId)
        addParam("doc_id", docId)
        // access_key is left out when it is null or empty.
        if (!accessKey.isNullOrEmpty()) {
            addParam("access_key", accessKey)
        }
    }

    override fun parse(r: JSONObject): JSONObject = r
}
