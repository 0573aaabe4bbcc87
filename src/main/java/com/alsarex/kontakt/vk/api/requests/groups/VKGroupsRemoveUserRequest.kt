/*
 * Builds a groups.removeUser call from a group id and a user id and returns the reply JSON object
 * without parsing it.
 */
package com.alsarex.kontakt.vk.api.requests.groups

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKGroupsRemoveUserRequest(
        groupId: Int,
        userId: Int
) : VKRequest<JSONObject>("groups.removeUser") {

    init {
        addParam("group_id", groupId)
        addParam("user_id", userId)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
