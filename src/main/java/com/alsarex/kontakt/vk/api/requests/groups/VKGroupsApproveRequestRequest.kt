/*
 * Builds a groups.approveRequest call that sends the group id and user id, and parse hands back
 * the reply JSON unchanged.
 */
package com.alsarex.kontakt.vk.api.requests.groups

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKGroupsApproveRequestRequest(
        groupId: Int,
        userId: Int
) : VKRequest<JSONObject>("groups.approveRequest") {

    init {
        addParam("group_id", groupId)
        addParam("user_id", userId)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
