/*
 * Adds a user or community page to favourites. A value of 0 means the id is absent, and each
 * nonzero id is sent as its own parameter.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKFaveAddPageRequest(
        userId: Int = 0,
        groupId: Int = 0
) : VKRequest<Boolean>("fave.addPage") {

    init {
        // Throws IllegalArgumentException when both ids are 0. If both are nonzero, both
        // parameters go out.
        require(!(userId == 0 && groupId == 0))
        if (userId != 0) {
            addParam("user_id", userId)
        }

        if (groupId != 0) {
            addParam("group_id", groupId)
        }
    }

    override fun parse(r: JSONObject): Boolean {
        return r.getInt("response") == 1
    }

}
