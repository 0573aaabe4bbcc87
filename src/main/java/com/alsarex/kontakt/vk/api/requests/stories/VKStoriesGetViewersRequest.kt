/*
 * Pages through the viewers of one story via stories.getViewers, parsing the reply into a
 * VKApiStoriesGetViewersResponse.
 */
package com.alsarex.kontakt.vk.api.requests.stories

import com.alsarex.kontakt.vk.api.model.stories.VKApiStoriesGetViewersResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKStoriesGetViewersRequest(
    ownerId: Int,
    storyId: Int,
    count: Int,
    offset: Int,
    extended: Boolean = true,
    fields: String = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
) : VKRequest<VKApiStoriesGetViewersResponse>("stories.getViewers") {

    init {
        addParam("owner_id", ownerId)
        addParam("story_id", storyId)
        // count and offset are sent as given, with no range checks. For example, count 20 with
        // offset 40 asks for viewers 41 to 60, the third page of twenty.
        addParam("count", count)
        addParam("offset", offset)
        addParam("extended", if (extended) 1 else 0)
        if (fields.isNotEmpty())
            addParam("fields", fields)
    }

    override fun parse(r: JSONObject): VKApiStoriesGetViewersResponse {
        return VKApiStoriesGetViewersResponse(r)
    }
}
