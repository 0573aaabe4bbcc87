/*
 * Calls stories.delete for one story, identified by owner id and story id, and returns the raw
 * JSON reply as is.
 */
package com.alsarex.kontakt.vk.api.requests.stories

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKStoriesDeleteRequest(ownerId: Int, storyId: Int) : VKRequest<JSONObject>("stories.delete") {

    init {
        addParam("owner_id", ownerId)
        addParam("story_id", storyId)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
