/*
 * Pages through favourited posts through fave.get, with item_type fixed to post. extended is sent
 * as 1 or 0, and the default fields ask for author profile data.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.alsarex.kontakt.vk.api.model.VKApiPostsResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKFaveGetLikedPostsRequest(offset: Int, count: Int, extended: Boolean, fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified") : VKRequest<VKApiPostsResponse>("fave.get") {

    init {
        addParam("count", count)
        addParam("item_type", "post")
        addParam("offset", offset)
        addParam("extended", if (extended) 1 else 0)
        // Passing null or "" omits the fields parameter, which drops the default profile field
        // list.
        if (fields != null && fields.isNotEmpty())
            addParam("fields", fields)
    }

    override fun parse(r: JSONObject) = VKApiPostsResponse(r)

}
