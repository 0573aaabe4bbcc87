/*
 * Builds a paged groups.getInvitedUsers call. group_id, offset and count are always sent, while
 * fields and name_case are sent only when non-empty, and the reply becomes a
 * VKApiGetListUsersResponse.
 */
package com.alsarex.kontakt.vk.api.requests.groups

import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKGroupsGetInvitedUsersRequest(
        groupId: Int,
        offset: Int,
        count: Int,
        fields: String?,
        nameCase: String? = null
) : VKRequest<VKApiGetListUsersResponse>("groups.getInvitedUsers") {

    init {
        addParam("group_id", groupId)
        addParam("offset", offset)
        addParam("count", count)

        if (!fields.isNullOrEmpty()) {
            addParam("fields", fields)
        }

        // nameCase defaults to null, so no name_case is sent unless a caller sets it.
        if (!nameCase.isNullOrEmpty()) {
            addParam("name_case", nameCase)
        }
    }

    override fun parse(r: JSONObject): VKApiGetListUsersResponse {
        return VKApiGetListUsersResponse(r)
    }
}
