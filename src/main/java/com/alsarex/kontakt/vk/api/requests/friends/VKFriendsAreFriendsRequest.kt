/*
 * Builds a friends.areFriends call for several user ids and hands the whole JSON reply to
 * VKApiFriendStatusResponse.
 */
package com.alsarex.kontakt.vk.api.requests.friends

import com.alsarex.kontakt.vk.api.model.VKApiFriendStatusResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKFriendsAreFriendsRequest(userIds: List<Int>, needSign: Boolean = false) : VKRequest<VKApiFriendStatusResponse>("friends.areFriends") {
    init {
        // Ids [1, 2, 3] are sent as the single value "1,2,3".
        addParam("user_ids", userIds.joinToString(","))
        addParam("need_sign", if (needSign) 1 else 0)
    }

    override fun parse(r: JSONObject): VKApiFriendStatusResponse {
        return VKApiFriendStatusResponse(r)
    }
}
