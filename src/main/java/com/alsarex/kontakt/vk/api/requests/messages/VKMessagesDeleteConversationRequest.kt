/*
 * Builds a messages.deleteConversation call whose parse reads response.last_deleted_id as an Int.
 * Null optional arguments are omitted, and groupId 0 omits group_id.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKMessagesDeleteConversationRequest(userId: Int? = null, peerId: Long? = null, offset: Int? = null, count: Int? = null,
                                          groupId: Int = 0) :
        VKRequest<Int>("messages.deleteConversation") {
    init {
        // A non-zero userId takes precedence over peerId. With userId 0 or null the peerId is sent
        // instead, and if both are missing neither key is added.
        if (userId != null && userId != 0) {
            addParam("user_id", userId)
        } else if (peerId != null) {
            addParam("peer_id", peerId)
        }
        if (offset != null) {
            addParam("offset", offset)
        }
        if (count != null) {
            addParam("count", count)
        }
        if (groupId != 0) {
            addParam("group_id", groupId)
        }
    }

    override fun parse(r: JSONObject): Int {
        return r.getJSONObject("response").getInt("last_deleted_id")
    }
}
