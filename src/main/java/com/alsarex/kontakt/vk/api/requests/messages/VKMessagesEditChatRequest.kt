/*
 * Builds a messages.editChat call that sets a chat's title with both parameters always sent, and
 * returns the raw reply JSON.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKMessagesEditChatRequest(chatId: Int, title: String) : VKRequest<JSONObject>("messages.editChat") {
    init {
        addParam("chat_id", chatId)
        addParam("title", title)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
