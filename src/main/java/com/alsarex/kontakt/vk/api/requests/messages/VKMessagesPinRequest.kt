/*
 * Pins messageId in peerId's conversation and builds a VKApiPinnedMessage from the raw reply,
 * passing along myId, which the request itself never sends.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import com.alsarex.kontakt.vk.api.model.VKApiPinnedMessage
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKMessagesPinRequest(val myId: Int, peerId: Long, messageId: Int) :
        VKRequest<VKApiPinnedMessage>("messages.pin") {
    init {
        addParam("peer_id", peerId)
        addParam("message_id", messageId)
    }

    override fun parse(r: JSONObject): VKApiPinnedMessage {
        return VKApiPinnedMessage(myId, r)
    }
}
