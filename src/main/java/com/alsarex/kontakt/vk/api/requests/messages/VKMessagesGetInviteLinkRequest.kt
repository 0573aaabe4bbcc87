/*
 * Requests a chat invite link for peerId and returns the "link" string; reset goes as 1 or 0 and a
 * zero groupId is left out.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKMessagesGetInviteLinkRequest(peerId: Long, reset: Boolean = false, groupId: Int = 0) :
        VKRequest<String>("messages.getInviteLink") {
    init {
        addParam("peer_id", peerId)
        addParam("reset", if (reset) 1 else 0)
        if (groupId != 0) addParam("group_id", groupId)
    }

    override fun parse(r: JSONObject): String {
        // If "response" or "link" is missing, org.json throws a JSONException.
        val link = r.getJSONObject("response").getString("link")
        return link
    }
}
