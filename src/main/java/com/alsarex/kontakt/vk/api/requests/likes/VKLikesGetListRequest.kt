/*
 * Builds a likes.getList call whose filter and paging options are fixed at construction, with
 * parse wrapping the reply in VKApiLikersResponse.
 */
package com.alsarex.kontakt.vk.api.requests.likes

import com.alsarex.kontakt.vk.api.model.VKApiLikersResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKLikesGetListRequest(type: String,
                            ownerId: Int = 0,
                            itemId: Int,
                            filter: String? = null,
                            friendsOnly: Boolean,
                            extended: Boolean,
                            fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
                            offset: Int,
                            count: Int,
                            skipOwn: Boolean = false) : VKRequest<VKApiLikersResponse>("likes.getList") {

    init {
        addParam("type", type)

        if (ownerId != 0)
            addParam("owner_id", ownerId)

        addParam("item_id", itemId)

        // A null or empty filter is left out, while every boolean flag below is always sent as 1
        // or 0.
        if (!filter.isNullOrEmpty())
            addParam("filter", filter)

        addParam("friends_only", if (friendsOnly) 1 else 0)

        // fields is sent only when extended is true, and even then a null or empty value sends
        // nothing.
        if (extended) {
            addParam("extended", 1)

            if (!fields.isNullOrEmpty())
                addParam("fields", fields)
        } else
            addParam("extended", 0)

        // offset and count are forwarded without any range check, so offset 20 with count 10 asks
        // for items 21 to 30.
        addParam("offset", offset)
        addParam("count", count)
        addParam("skip_own", if (skipOwn) 1 else 0)
    }

    override fun parse(r: JSONObject): VKApiLikersResponse {
        return VKApiLikersResponse(r)
    }
}
