/*
 * Builds a friends.getOnline call; user id, online_mobile, count and offset are always sent, list
 * id and order only when given.
 */
package com.alsarex.kontakt.vk.api.requests.friends

import com.alsarex.kontakt.vk.api.model.VKApiArrayOnlineResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKFriendsGetOnlineRequest(
        userId: Int,
        listId: Int? = null,
        onlineMobile: Boolean = false,
        order: String? = null,
        count: Int,
        offset: Int)
    : VKRequest<VKApiArrayOnlineResponse>("friends.getOnline") {

    init {
        addParam("user_id", userId)
        // A listId of 0 is still sent; only null omits it.
        if (listId != null) {
            addParam("list_id", listId)
        }
        // The Boolean is encoded as 1 or 0, so online_mobile=0 is sent even when false.
        addParam("online_mobile", if (onlineMobile) 1 else 0)
        if (order != null && order.isNotEmpty()) {
            addParam("order", order)
        }
        addParam("count", count)
        addParam("offset", offset)
    }

    override fun parse(r: JSONObject): VKApiArrayOnlineResponse {
        return VKApiArrayOnlineResponse(r)
    }
}
