/*
 * Builds a paged groups.getMembers call. The init block always adds group_id, offset and count,
 * and skips sort, fields or filter whenever one is null or empty.
 */
package com.alsarex.kontakt.vk.api.requests.groups

import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKGroupsGetMembersRequest(
        groupId: Int,
        sort: String?,
        filter: String?,
        fields: String?,
        offset: Int,
        count: Int
) : VKRequest<VKApiGetListUsersResponse>("groups.getMembers") {

    init {
        addParam("group_id", groupId)
        if (!sort.isNullOrEmpty()) {
            addParam("sort", sort)
        }

        addParam("offset", offset)
        addParam("count", count)

        if (!fields.isNullOrEmpty()) {
            addParam("fields", fields)
        }

        if (!filter.isNullOrEmpty()) {
            addParam("filter", filter)
        }
    }

    /**
     * The reply is parsed into the same VKApiGetListUsersResponse type that the
     * groups.getInvitedUsers and groups.getRequests requests use.
     */
    override fun parse(r: JSONObject): VKApiGetListUsersResponse {
        return VKApiGetListUsersResponse(r)
    }
}
