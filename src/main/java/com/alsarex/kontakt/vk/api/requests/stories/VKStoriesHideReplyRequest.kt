/*
 * Calls stories.hideReply for one story by owner and story id, sending access_key only when a
 * non-empty key is given, and returns the raw JSON reply unchanged.
 */
package com.alsarex.kontakt.vk.api.requests.stories

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKStoriesHideReplyRequest(
    ownerId: Int,
    storyId: Int,
    accessKey: String? = null
) : VKRequest<JSONObject>("stories.hideReply") {

    init {
        addParam("owner_id", ownerId)
        addParam("story_id", storyId)
        if (!accessKey.isNullOrEmpty())
            addParam("access_key", accessKey)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
