/*
 * Builds a paged fave.getPosts call with an extended flag and an optional fields list. By default
 * the fields list names user profile fields. The reply object goes whole to VKApiPostsResponse.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.alsarex.kontakt.vk.api.model.VKApiPostsResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKFaveGetPostsRequest(offset: Int,
                          count: Int,
                          extended: Boolean,
                          fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified")
    : VKRequest<VKApiPostsResponse>("fave.getPosts") {

    init {
        addParam("count",count)
        addParam("offset", offset)
        // The Boolean is always sent, as 1 or 0, so false still appears explicitly in the request.
        addParam("extended", if (extended) 1 else 0)
        // A null or empty fields string omits the parameter, even when extended is 1.
        if (!fields.isNullOrEmpty()) addParam("fields", fields)
    }

    override fun parse(r: JSONObject): VKApiPostsResponse =
            VKApiPostsResponse(r)

}
