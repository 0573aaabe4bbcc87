/*
 * Builds a paged groups.getInvites call, which takes no group id, and wraps the reply in
 * VKApiGroupsInvitesResponse.
 */
package com.alsarex.kontakt.vk.api.requests.groups

import com.alsarex.kontakt.vk.api.model.VKApiGroupsInvitesResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKGroupsGetInvitesRequest(
        offset: Int,
        count: Int,
        extended: Boolean,
        fields: String?
) : VKRequest<VKApiGroupsInvitesResponse>("groups.getInvites") {

    init {
        addParam("offset", offset)
        addParam("count", count)

        // The Boolean is sent as 1 or 0, so extended = true sends extended=1.
        addParam("extended", if (extended) 1 else 0)

        if (!fields.isNullOrEmpty()) {
            addParam("fields", fields)
        }
    }

    override fun parse(r: JSONObject): VKApiGroupsInvitesResponse {
        return VKApiGroupsInvitesResponse(r)
    }
}
