/*
 * Builds a docs.delete call that names the document by owner and id; parse hands back the reply
 * JSON unchanged.
 */
package com.alsarex.kontakt.vk.api.requests.docs

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKDocsDeleteRequest(
        ownerId: Int,
        docId: Int
) : VKRequest<JSONObject>("docs.delete") {
    init {
        addParam("owner_id", ownerId)
        addParam("doc_id", docId)
    }

    override fun parse(r: JSONObject): JSONObject = r
}
