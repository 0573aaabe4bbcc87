/*
 * Builds a groups.getById call that names the groups either as a list or as a single id, and wraps
 * the reply in VKApiGroupsResponse.
 */
package com.alsarex.kontakt.vk.api.requests.groups

import com.alsarex.kontakt.vk.api.model.VKApiGroupsResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKGroupsGetByIdRequest(
        groupIds: List<String>? = null,
        groupId: String? = null,
        fields: String?
) : VKRequest<VKApiGroupsResponse>("groups.getById") {

    init {
        // A non-empty list takes priority and is joined with commas, so ["1","2"] gives "1,2".
        // groupId is used only when the list is null or empty. If both are missing, no id
        // parameter is sent.
        if (groupIds != null && groupIds.isNotEmpty()) {
            addParam("group_ids", groupIds.joinToString(","))
        } else if (!groupId.isNullOrEmpty()) {
            addParam("group_id", groupId)
        }

        // When fields is null or empty, it is left out.
        if (!fields.isNullOrEmpty()) {
            addParam("fields", fields)
        }
    }

    override fun parse(r: JSONObject): VKApiGroupsResponse {
        return VKApiGroupsResponse(r)
    }
}
