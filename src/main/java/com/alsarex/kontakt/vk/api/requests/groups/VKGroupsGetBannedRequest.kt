/*
 * Builds a paged groups.getBanned call and turns the reply into a KGroupsGetBannedResponse built
 * from the JSON object.
 */
package com.alsarex.kontakt.vk.api.requests.groups

import com.alsarex.kontakt.vk.api.model.groups.KGroupsGetBannedResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKGroupsGetBannedRequest(
        groupId: Int,
        offset: Int,
        count: Int,
        fields: String?,
        ownerId: Int?
) : VKRequest<KGroupsGetBannedResponse>("groups.getBanned") {

    init {
        addParam("group_id", groupId)
        addParam("offset", offset)
        addParam("count", count)

        // When fields is null or empty, no fields parameter is sent.
        if (!fields.isNullOrEmpty()) {
            addParam("fields", fields)
        }

        // When ownerId is null, no owner_id is sent. Any non-null value is sent, including 0.
        ownerId?.let {
            addParam("owner_id", it)
        }
    }

    override fun parse(r: JSONObject): KGroupsGetBannedResponse {
        return KGroupsGetBannedResponse(r)
    }
}
