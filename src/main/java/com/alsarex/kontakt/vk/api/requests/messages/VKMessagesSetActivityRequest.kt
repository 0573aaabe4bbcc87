/*
 * Builds a messages.setActivity call that returns the raw JSON response unchanged.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKMessagesSetActivityRequest : VKRequest<JSONObject> {
    /*
    user_id
    peer_id
    type
    group_id	
     */
    constructor(user_id: Int? = null, peer_id: Long? = null, type: String, group_id: Int = 0
    ) : super("messages.setActivity") {
        // When both ids are set, only user_id is sent. With both null, no target is added, only
        // type.
        if (user_id != null)
            addParam("user_id", user_id)
        else if (peer_id != null)
            addParam("peer_id", peer_id)
        addParam("type", type)

        // Zero stands for no group, so group_id is left out then.
        if(group_id != 0)
            addParam("group_id", group_id)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
