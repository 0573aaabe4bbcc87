/*
 * Builds a groups.join call, and parse returns the reply JSON unchanged.
 */
package com.alsarex.kontakt.vk.api.requests.groups

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

/**
 * Join group
 */
class VKGroupsJoinRequest(
        groupId: Int,
        notSure: Boolean = false
) : VKRequest<JSONObject>("groups.join") {

    init {
        addParam("group_id", groupId)
        // not_sure is always sent, so the default of false sends not_sure=0.
        addParam("not_sure", if (notSure) 1 else 0)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
