/*
 * Builds a docs.get call with paging, an optional type and an optional owner, and wraps the reply
 * in VKApiGetDocsResponse.
 */
package com.alsarex.kontakt.vk.api.requests.docs

import com.alsarex.kontakt.vk.api.model.VKApiGetDocsResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKDocsGetRequest(
        count: Int,
        offset: Int,
        type: Int? = null,
        ownerId: Int = 0
) : VKRequest<VKApiGetDocsResponse>("docs.get") {
    init {
        addParam("count", count)
        addParam("offset", offset)
        type?.let { addParam("type", it) }
        // An ownerId of 0, the default, leaves owner_id out of the request.
        if(ownerId != 0) {
            addParam("owner_id", ownerId)
        }
    }

    override fun parse(r: JSONObject): VKApiGetDocsResponse = VKApiGetDocsResponse(r)
}
