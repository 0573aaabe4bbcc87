/*
 * Calls stories.unbanOwner with the owner ids joined into one comma-separated owners_ids value,
 * which is omitted for an empty list.
 */
package com.alsarex.kontakt.vk.api.requests.stories

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKStoriesUnbanOwnerRequest(ownersIds: List<Int>) : VKRequest<JSONObject>("stories.unbanOwner") {

    init {
        if (!ownersIds.isNullOrEmpty())
            addParam("owners_ids", ownersIds.joinToString(","))
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
