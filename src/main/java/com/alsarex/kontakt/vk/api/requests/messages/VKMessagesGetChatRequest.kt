/*
 * Builds a messages.getChat call for one chat id, a comma-joined list of ids, or both, and wraps
 * the reply in VKApiGetChatResponse.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import com.alsarex.kontakt.vk.api.model.VKApiGetChatResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKMessagesGetChatRequest(chatId: Int? = null, chatIds: List<Int>? = null,
                               fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
                               nameCase: String? = null) : VKRequest<VKApiGetChatResponse>("messages.getChat") {
    init {
        // chatId and chatIds are independent: passing both sends both keys, and passing neither
        // sends no chat key at all.
        if (chatId != null) {
            addParam("chat_id", chatId)
        }
        if (chatIds != null) {
            addParam("chat_ids", chatIds.joinToString(","))
        }
        // Null or empty fields and nameCase are left out; the default fields list requests profile
        // details.
        if (!fields.isNullOrEmpty()) {
            addParam("fields", fields)
        }
        if (!nameCase.isNullOrEmpty()) {
            addParam("name_case", nameCase)
        }
    }

    override fun parse(r: JSONObject): VKApiGetChatResponse {
        return VKApiGetChatResponse(r)
    }
}
