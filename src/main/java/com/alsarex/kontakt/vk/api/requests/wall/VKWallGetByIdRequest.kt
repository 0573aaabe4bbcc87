/*
 * Builds a wall.getById call for a list of post identifiers and wraps the reply in
 * VKApiWallGetByIdResponse.
 */
package com.alsarex.kontakt.vk.api.requests.wall

import com.alsarex.kontakt.vk.api.model.VKApiWallGetByIdResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKWallGetByIdRequest(posts: List<String>, extended: Boolean = true, fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified", copyHistoryDepth: Int = 2) : VKRequest<VKApiWallGetByIdResponse>("wall.getById") {

    init {
        // The identifiers are joined with commas, e.g. listOf("a", "b") becomes "a,b"; an empty
        // list sends an empty string.
        addParam("posts", posts.joinToString(","))
        addParam("extended", if (extended) 1 else 0)
        addParam("copy_history_depth", copyHistoryDepth)
        // Passing null or an empty string for fields leaves it out, overriding the default field
        // list.
        if (!fields.isNullOrEmpty())
            addParam("fields", fields)
    }

    override fun parse(r: JSONObject) = VKApiWallGetByIdResponse(r)

}
