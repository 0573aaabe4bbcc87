/*
 * Lists banned story owners through stories.getBanned and parses the reply into a
 * KListUsersGroupsResponse. By default extended is on and a fixed list of profile fields is
 * requested.
 */
package com.alsarex.kontakt.vk.api.requests.stories

import com.alsarex.kontakt.vk.api.model.KListUsersGroupsResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKStoriesGetBannedRequest(
    extended: Boolean = true,
    fields: String = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
) : VKRequest<KListUsersGroupsResponse>("stories.getBanned") {

    init {
        addParam("extended", if (extended) 1 else 0)
        // An empty fields string omits the parameter instead of sending it blank.
        if (fields.isNotEmpty())
            addParam("fields", fields)
    }

    override fun parse(r: JSONObject): KListUsersGroupsResponse {
        return KListUsersGroupsResponse(r)
    }
}
