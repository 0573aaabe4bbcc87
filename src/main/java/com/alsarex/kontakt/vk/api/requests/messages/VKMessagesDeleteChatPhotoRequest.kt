/*
 * Builds a messages.deleteChatPhoto call and wraps the reply in VKApiChatPhotoResponse; a groupId
 * of 0, the default, leaves group_id out of the request.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import com.alsarex.kontakt.vk.api.model.VKApiChatPhotoResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKMessagesDeleteChatPhotoRequest(chatId: Int, groupId: Int = 0) :
        VKRequest<VKApiChatPhotoResponse>("messages.deleteChatPhoto") {
    init {
        addParam("chat_id", chatId)
        if (groupId != 0) {
            addParam("group_id", groupId)
        }
    }

    override fun parse(r: JSONObject): VKApiChatPhotoResponse {
        return VKApiChatPhotoResponse(r)
    }
}
