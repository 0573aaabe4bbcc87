package com.alsarex.kontakt.vk.api.requests.newsfeed

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKNewsfeedDeleteBanRequest : VKRequest<Boolean> {

    /*
    user_ids  User ID or comma-separated list of ids.
    group_ids  Group ID or comma-separated list of ids.
     */
    constructor(userIds: List<Int>, groupIds: List<Int>
    ) : super("newsfeed.deleteBan") {
        // Ids are joined with commas, so [1, 2] becomes "1,2". An empty list leaves the parameter
        // out entirely.
        if(userIds.isNotEmpty())
            addParam("user_ids", userIds.joinToString(","))
        if(groupIds.isNotEmpty())
            addParam("group_ids", groupIds.joinToString(","))
    }

    override fun parse(r: JSONObject): Boolean {
        return r.getInt("response") == 1
    }
}
