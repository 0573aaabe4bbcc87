/*
 * Builds a groups.leave call that carries only group_id and returns the reply JSON as received.
 */
package com.alsarex.kontakt.vk.api.requests.groups

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

/**
 * Leave group
 */
class VKGroupsLeaveRequest(
        groupId: Int
) : VKRequest<JSONObject>("groups.leave") {

    init {
        addParam("group_id", groupId)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
