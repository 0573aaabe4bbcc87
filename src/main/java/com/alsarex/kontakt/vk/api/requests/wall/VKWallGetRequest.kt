/*
 * Builds a wall.get call for a page of wall posts, chosen by owner id or domain, and parses the
 * reply as VKApiGetNewsfeedResponse.
 */
package com.alsarex.kontakt.vk.api.requests.wall

import com.alsarex.kontakt.vk.api.model.VKApiGetNewsfeedResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKWallGetRequest(ownerId: Int = 0, domain: String? = null, offset: Int, count: Int, filter: String? = null, extended: Boolean, fields: String? = null) : VKRequest<VKApiGetNewsfeedResponse>("wall.get") {

    init {
        // Either selector may be left out: an ownerId of 0 and a null or empty domain are each
        // skipped, so both can be absent at once.
        if (ownerId != 0)
            addParam("owner_id", ownerId)
        if (!domain.isNullOrEmpty())
            addParam("domain", domain)
        addParam("offset", offset)
        addParam("count", count)
        if (!filter.isNullOrEmpty())
            addParam("filter", filter)
        addParam("extended", if (extended) 1 else 0)
        if (!fields.isNullOrEmpty())
            addParam("fields", fields)
    }

    override fun parse(r: JSONObject) = VKApiGetNewsfeedResponse(r)

}
