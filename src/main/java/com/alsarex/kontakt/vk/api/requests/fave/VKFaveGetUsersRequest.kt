/*
 * Builds a paged fave.getUsers call and by default asks for a set of profile fields. The whole
 * reply is parsed by VKApiGetListUsersResponse.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKFaveGetUsersRequest(offset: Int,
                          count: Int,
                          fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified")
    : VKRequest<VKApiGetListUsersResponse>("fave.getUsers") {

    init {
        addParam("count",count)
        addParam("offset", offset)
        // Passing null or "" drops the fields parameter entirely, and any other string is
        // forwarded as given.
        if (!fields.isNullOrEmpty()) addParam("fields", fields)
    }

    override fun parse(r: JSONObject): VKApiGetListUsersResponse =
            VKApiGetListUsersResponse(r)

}
