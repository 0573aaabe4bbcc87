/*
 * Builds a friends.search call parsed into VKApiGetListUsersResponse, with a default field list
 * covering names, photos, online state and profile data.
 */
package com.alsarex.kontakt.vk.api.requests.friends

import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKFriendsSearchRequest(
        query: String?,
        userId: Int,
        offset: Int,
        count: Int,
        fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
        nameCase: String? = null)
    : VKRequest<VKApiGetListUsersResponse>("friends.search") {

    init {
        addParam("user_id", userId)
        // The query is trimmed, so "  abc " becomes "abc", and a null query sends an empty q.
        addParam("q", query?.trim() ?: "")
        // Passing null or an empty string for fields drops the default list entirely.
        if (fields != null && fields.isNotEmpty()) {
            addParam("fields", fields)
        }
        if (nameCase != null && nameCase.isNotEmpty()) {
            addParam("name_case", nameCase)
        }
        addParam("offset", offset)
        addParam("count", count)
    }

    override fun parse(r: JSONObject): VKApiGetListUsersResponse {
        return VKApiGetListUsersResponse(r)
    }
}
