/*
 * Builds a fave.addGroup call for one group id and turns the reply into true only when its
 * response field is the integer 1.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKFaveAddGroupRequest(groupId: Int) : VKRequest<Boolean>("fave.addGroup") {

    init {
        addParam("group_id", groupId)
    }

    override fun parse(r: JSONObject): Boolean {
        // Any other integer gives false, while a missing or non-integer response field makes
        // getInt throw JSONException.
        return r.getInt("response") == 1
    }
}
