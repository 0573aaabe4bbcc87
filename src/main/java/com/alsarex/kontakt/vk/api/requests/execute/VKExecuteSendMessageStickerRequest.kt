/*
 * Builds an execute call that sends a sticker to recipientId and then reads the message back by
 * the id that messages.send returned. The caller thus gets the full message in one round trip.
 * parse wraps it together with myId.
 */
package com.alsarex.kontakt.vk.api.requests.execute

import com.alsarex.kontakt.vk.api.model.VKApiSendMessageResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONException
import org.json.JSONObject

class VKExecuteSendMessageStickerRequest(val myId: Int, recipientId: Long, randomId: Int, stickerId: Int = -1, replyMessageId: Int) : VKRequest<VKApiSendMessageResponse>("execute") {

    init {
        val code = "var peerId = Args.recipientId;" +
                "var mid = API.messages.send({\"peer_id\": peerId," +
                "\"random_id\":$randomId,\"sticker_id\":$stickerId" +
                "${if (replyMessageId != 0) ",\"reply_to\":$replyMessageId" else ""}});" +
                "return API.messages.getById({\"message_ids\":mid,\"preview_length\":0});"
        addParam("recipientId", recipientId)
        addParam("code", code)
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    override fun parse(r: JSONObject): VKApiSendMessageResponse {
        return VKApiSendMessageResponse(myId, r)
    }
}
