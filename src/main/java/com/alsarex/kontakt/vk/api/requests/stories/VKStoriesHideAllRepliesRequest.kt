/*
 * Calls stories.hideAllReplies with the owner id, adding group_id only for a nonzero groupId, and
 * returns the raw JSON reply.
 */
package com.alsarex.kontakt.vk.api.requests.stories

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKStoriesHideAllRepliesRequest(
    ownerId: Int,
    groupId: Int = 0
) : VKRequest<JSONObject>("stories.hideAllReplies") {

    init {
        addParam("owner_id", ownerId)
        if (groupId != 0)
            addParam("group_id", groupId)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
