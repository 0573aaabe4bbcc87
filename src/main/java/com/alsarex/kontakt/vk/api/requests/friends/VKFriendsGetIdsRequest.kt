/*
 * Builds a friends.get call with the same parameters as VKFriendsGetRequest, but parses the reply
 * into VKApiGetIdsResponse; each filter is sent only when given.
 */
package com.alsarex.kontakt.vk.api.requests.friends

import com.alsarex.kontakt.vk.api.model.VKApiGetIdsResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKFriendsGetIdsRequest(
        userId: Int = 0,
        order: String? = null,
        listId: Int? = null,
        count: Int? = null,
        offset: Int? = null,
        fields: String? = null,
        nameCase: String? = null)
    : VKRequest<VKApiGetIdsResponse>("friends.get") {

    init {
        // A userId of 0 leaves user_id out of the request.
        if (userId != 0) {
            addParam("user_id", userId)
        }
        // Null and empty strings are treated alike: both omit the parameter.
        if (order != null && order.isNotEmpty()) {
            addParam("order", order)
        }
        if (listId != null) {
            addParam("list_id", listId)
        }
        // count and offset are dropped only when null, so an explicit 0 is still sent.
        if (count != null) {
            addParam("count", count)
        }
        if (offset != null) {
            addParam("offset", offset)
        }
        if (fields != null && fields.isNotEmpty()) {
            addParam("fields", fields)
        }
        if (nameCase != null && nameCase.isNotEmpty()) {
            addParam("name_case", nameCase)
        }
    }

    override fun parse(r: JSONObject): VKApiGetIdsResponse {
        return VKApiGetIdsResponse(r)
    }
}
