/*
 * Builds an execute call that either sends a new message or edits an existing one, then reads that
 * message back via messages.getById. Both paths therefore produce a VKApiSendMessageResponse built
 * with myId. The text and peer id are added as request parameters and read in the script through
 * Args. The remaining values used are written directly into the script text.
 */
package com.alsarex.kontakt.vk.api.requests.execute

import com.alsarex.kontakt.vk.api.model.VKApiSendMessageResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONException
import org.json.JSONObject

class VKExecuteSendOrEditMessageRequest(edit: Boolean, val myId: Int, messageId: Int = 0, randomId: Int, peerId: Long,
                                        text: String? = null, lp: Int? = null, attachmentList: List<Int>? = null, msgBody: String?,
                                        lat: Double? = null, long: Double? = null, attachment: String?, replyTo: Int = 0,
                                        forward: String? = null, groupId: Int = 0, payload: String? = null,
                                        title: String? = null, disableMentions: Boolean? = null, receivedId: Int = 0,
                                        keepForward: Boolean = true, keepSnippets: Boolean = true) :
        VKRequest<VKApiSendMessageResponse>("execute") {

    init {
        val hasAttachment = !attachment.isNullOrEmpty()
        val att = if (hasAttachment) ",\"attachment\":\"$attachment\"" else ""
        // The message argument is included only for a non-null, non-empty msgBody. A null body
        // makes msgBody?.isEmpty() null, which is not false, so it is skipped.
        val msg = if (msgBody?.isEmpty() == false) ",\"message\":text" else ""
        val code = if (!edit) {
            "var text = Args.msgBody;var peerId = Args.peerId;" +
                    "var mid = API.messages.send({\"peer_id\": peerId," +
                    "\"random_id\":$randomId$msg" +
                    "${if (forward.isNullOrEmpty()) "" else ",\"forward_messages\":\"$forward\""}" +
                    "$att${if (replyTo != 0) ",\"reply_to\":$replyTo" else ""}});" +
                    "return API.messages.getById({\"message_ids\":mid,\"preview_length\":0});"
        } else {
            // Edit keeps forwarded messages and snippets by default, and each flag is sent as the
            // quoted string "1" or "0". Unlike send, edit always passes text as the message and
            // targets receivedId.
            val keepForwardMessages = ",\"keep_forward_messages\":\"${if (keepForward) 1 else 0}\""
            val keepSnippetsParam = ",\"keep_snippets\":\"${if (keepSnippets) 1 else 0}\""
            "var peerId = Args.peerId;var text = Args.msgBody;" +
                    "var result = API.messages.edit({\"message_id\":$receivedId,\"peer_id\": peerId," +
                    "\"message\": text$att$keepForwardMessages$keepSnippetsParam});" +
                    "return API.messages.getById({\"message_ids\":$receivedId,\"preview_length\":0});"
        }
        addParam("peerId", peerId)
        addParam("msgBody", msgBody)
        addParam("code", code)
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    override fun parse(r: JSONObject): VKApiSendMessageResponse {
        return VKApiSendMessageResponse(myId, r)
    }
}
