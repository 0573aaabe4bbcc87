/*
 * Builds a messages.addChatUser call that adds one user to one chat; parse hands back the reply
 * JSON unchanged.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKMessagesAddChatUserRequest(userId: Int, chatId: Int) : VKRequest<JSONObject>("messages.addChatUser") {
    init {
        addParam("user_id", userId)
        addParam("chat_id", chatId)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
