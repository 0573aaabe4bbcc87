/*
 * Builds a paged groups.getRequests call for one group and turns the reply into a
 * VKApiGetListUsersResponse.
 */
package com.alsarex.kontakt.vk.api.requests.groups

import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKGroupsGetRequestsRequest(
        groupId: Int,
        offset: Int,
        count: Int,
        fields: String?
) : VKRequest<VKApiGetListUsersResponse>("groups.getRequests") {

    init {
        addParam("group_id", groupId)

        addParam("offset", offset)
        addParam("count", count)

        // fields is the only optional parameter here and is skipped when null or empty. group_id,
        // offset and count are always sent.
        if (!fields.isNullOrEmpty()) {
            addParam("fields", fields)
        }
    }

    override fun parse(r: JSONObject): VKApiGetListUsersResponse {
        return VKApiGetListUsersResponse(r)
    }
}
