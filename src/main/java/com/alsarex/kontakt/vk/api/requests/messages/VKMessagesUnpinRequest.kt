/*
 * Builds a messages.unpin call for one peer and returns the raw JSON response; group_id is sent
 * only when nonzero.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKMessagesUnpinRequest : VKRequest<JSONObject> {
    /*
    peer_id	
    group_id	
     */
    constructor(peer_id: Long, group_id: Int = 0
    ) : super("messages.unpin") {
        addParam("peer_id", peer_id)

        if(group_id != 0)
            addParam("group_id", group_id)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
