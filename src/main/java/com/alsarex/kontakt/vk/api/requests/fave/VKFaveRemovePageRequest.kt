/*
 * Removes a user or community page from favourites. Each nonzero id is sent, and there is no
 * check, so with both ids 0 neither parameter is added.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKFaveRemovePageRequest(
        userId: Int = 0,
        groupId: Int = 0
) : VKRequest<Boolean>("fave.removePage") {

    init {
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
