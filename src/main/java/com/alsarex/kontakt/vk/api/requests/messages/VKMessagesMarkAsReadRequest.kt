/*
 * Marks a peer's messages as read and returns the whole raw JSON reply unparsed; a zero
 * startMessageId or groupId is left out of the call.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKMessagesMarkAsReadRequest(peerId: Long, startMessageId: Int = 0, groupId: Int = 0) :
        VKRequest<JSONObject>("messages.markAsRead") {
    init {
        addParam("peer_id", peerId)
        if (startMessageId != 0) addParam("start_message_id", startMessageId)
        if (groupId != 0) addParam("group_id", groupId)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
