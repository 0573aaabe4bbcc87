/*
 * Joins a chat through an invite link and returns chat_id from the reply; getInt throws if that
 * field is missing.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKMessagesJoinChatByInviteLinkRequest(link: String) : VKRequest<Int>("messages.joinChatByInviteLink") {
    init {
        addParam("link", link)
    }

    override fun parse(r: JSONObject): Int {
        return r.getJSONObject("response").getInt("chat_id")
    }
}
