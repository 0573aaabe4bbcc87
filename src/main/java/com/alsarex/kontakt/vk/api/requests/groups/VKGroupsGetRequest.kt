/*
 * Builds a paged groups.get call and wraps the reply in VKApiGetGroupsResponse, the same type that
 * groups.search returns.
 */
package com.alsarex.kontakt.vk.api.requests.groups

import com.alsarex.kontakt.vk.api.model.VKApiGetGroupsResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKGroupsGetRequest(
        userId: Int? = null,
        extended: Boolean,
        filter: String?,
        fields: String?,
        offset: Int,
        count: Int
) : VKRequest<VKApiGetGroupsResponse>("groups.get") {

    init {
        // userId defaults to null, and in that case no user_id is sent at all.
        if (userId != null) {
            addParam("user_id", userId)
        }

        // extended is always sent, as 1 or 0. filter and fields are left out when they are null or
        // empty.
        addParam("extended", if (extended) 1 else 0)

        if (!filter.isNullOrEmpty()) {
            addParam("filter", filter)
        }

        if (!fields.isNullOrEmpty()) {
            addParam("fields", fields)
        }

        addParam("offset", offset)
        addParam("count", count)
    }

    override fun parse(r: JSONObject): VKApiGetGroupsResponse {
        return VKApiGetGroupsResponse(r)
    }
}
