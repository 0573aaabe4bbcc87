/*
 * Builds a messages.getConversationsById call with comma-joined peer ids, so [10, 20] becomes
 * "10,20", and passes myId together with the reply to VKApiConversationsResponse. An empty peer
 * list, null or empty fields and groupId 0 each omit their key, and extended is always sent as 1
 * or 0.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import com.alsarex.kontakt.vk.api.model.VKApiConversationsResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKMessagesGetConversationsByIdRequest(val myId: Int, peerIds: List<Long>, extended: Boolean,
                                            fields: String? = null, groupId: Int = 0) :
        VKRequest<VKApiConversationsResponse>("messages.getConversationsById") {
    init {
        if (peerIds.isNotEmpty()) {
            addParam("peer_ids", peerIds.joinToString(","))
        }
        addParam("extended", if (extended) 1 else 0)
        if (!fields.isNullOrEmpty()) {
            addParam("fields", fields)
        }
        if (groupId != 0) {
            addParam("group_id", groupId)
        }
    }

    override fun parse(r: JSONObject): VKApiConversationsResponse {
        return VKApiConversationsResponse(myId, r)
    }
}
