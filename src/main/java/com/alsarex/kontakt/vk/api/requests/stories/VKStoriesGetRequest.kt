/*
 * Fetches stories via stories.get and parses them into a VKApiStoriesGetResponse. By default it
 * asks for extended data with a fixed list of profile fields.
 */
package com.alsarex.kontakt.vk.api.requests.stories

import com.alsarex.kontakt.vk.api.model.stories.VKApiStoriesGetResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKStoriesGetRequest(
    ownerId: Int,
    extended: Boolean = true,
    fields: String = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
) : VKRequest<VKApiStoriesGetResponse>("stories.get") {

    init {
        // An ownerId of 0 leaves owner_id out of the request instead of sending 0.
        if (ownerId != 0)
            addParam("owner_id", ownerId)
        addParam("extended", if (extended) 1 else 0)
        if (fields.isNotEmpty())
            addParam("fields", fields)
    }

    override fun parse(r: JSONObject): VKApiStoriesGetResponse {
        return VKApiStoriesGetResponse(r)
    }
}
