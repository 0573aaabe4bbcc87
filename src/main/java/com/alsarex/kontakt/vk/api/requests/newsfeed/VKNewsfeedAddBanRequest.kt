/*
 * Builds a newsfeed.addBan call from two id lists and reports whether the response field equals 1.
 */
package com.alsarex.kontakt.vk.api.requests.newsfeed

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKNewsfeedAddBanRequest : VKRequest<Boolean> {
    /*
    user_ids
    group_ids
     */
    constructor(userIds: List<Int>, groupIds: List<Int>
    ) : super("newsfeed.addBan") {
        // Each list is sent as comma-joined ids, so [5, 7] becomes "5,7"; an empty list is left
        // out.
        if(userIds.isNotEmpty())
            addParam("user_ids", userIds.joinToString(","))
        if(groupIds.isNotEmpty())
            addParam("group_ids", groupIds.joinToString(","))
    }

    override fun parse(r: JSONObject): Boolean {
        return r.getInt("response") == 1
    }
}
