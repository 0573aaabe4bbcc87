/*
 * Builds a friends.getSuggestions call parsed into VKApiGetListUsersResponse; count and offset
 * always go out, defaulting to 10 and 0.
 */
package com.alsarex.kontakt.vk.api.requests.friends

import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKFriendsGetSuggestionsRequest(
        filter: String? = null,
        count: Int = 10,
        offset: Int = 0,
        fields: String? = null,
        nameCase: String? = null)
    : VKRequest<VKApiGetListUsersResponse>("friends.getSuggestions") {

    init {
        // filter, fields and name_case are each omitted when null or empty.
        if (filter != null && filter.isNotEmpty()) {
            addParam("filter", filter)
        }
        // With all defaults the call carries only count=10 and offset=0.
        addParam("count", count)
        addParam("offset", offset)
        if (fields != null && fields.isNotEmpty()) {
            addParam("fields", fields)
        }
        if (nameCase != null && nameCase.isNotEmpty()) {
            addParam("name_case", nameCase)
        }
    }

    override fun parse(r: JSONObject): VKApiGetListUsersResponse {
        return VKApiGetListUsersResponse(r)
    }
}
