/*
 * Builds a users.getFollowers call. The init block adds paging and optional parameters, and parse
 * passes the whole JSON reply to VKApiGetListUsersResponse.
 */
package com.alsarex.kontakt.vk.api.requests.users

import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKUsersGetFollowersRequest(userId: Int, offset: Int, count: Int, fields: String?) :
    VKRequest<VKApiGetListUsersResponse>("users.getFollowers") {
    override fun parse(r: JSONObject): VKApiGetListUsersResponse {
        return VKApiGetListUsersResponse(r)
    }

    init {
        // A userId of 0 leaves user_id out of the request entirely.
        if (userId != 0) addParam("user_id", userId)
        addParam("offset", offset)
        addParam("count", count)
        // Null or empty fields are not sent.
        if (fields != null && !fields.isEmpty()) addParam("fields", fields)
    }
}
