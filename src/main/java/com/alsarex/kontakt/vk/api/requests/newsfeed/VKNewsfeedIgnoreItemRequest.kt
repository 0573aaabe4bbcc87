package com.alsarex.kontakt.vk.api.requests.newsfeed

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKNewsfeedIgnoreItemRequest : VKRequest<JSONObject> {
    /**
     * Prevents items from appearing in the newsfeed.
     *
     * @param type type of object to hide (wall, tag, profilephoto, video)
     * @param owner_id object owner ID
     * @param item_id object ID
     */
    constructor(owner_id: Int, item_id: Int, type: String) : super("newsfeed.ignoreItem") {
        // All three values are required and sent unchecked. type should be one of the kinds listed
        // in the doc above.
        addParam("owner_id", owner_id)
        addParam("item_id", item_id)
        addParam("type", type)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
