/*
 * Builds a groups.unban call with the group id and the owner id and returns the reply JSON object
 * as received.
 */
package com.alsarex.kontakt.vk.api.requests.groups

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKGroupsUnbanRequest(
        groupId: Int,
        ownerId: Int
) : VKRequest<JSONObject>("groups.unban") {

    init {
        addParam("group_id", groupId)
        addParam("owner_id", ownerId)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
