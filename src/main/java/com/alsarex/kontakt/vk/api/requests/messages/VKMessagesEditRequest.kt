/*
 * Builds a messages.edit call that reports true only when the reply's response field equals 1; any
 * other number gives false. Null optional arguments are omitted, booleans go out as 1 or 0, and
 * groupId 0 omits group_id.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKMessagesEditRequest(peerId: Long, message: String? = null, messageId: Int, latitude: Double? = null,
                            longitude: Double? = null, attachment: String? = null, keepForwardMessages: Boolean,
                            keepSnippets: Boolean, groupId: Int = 0, dontParseLinks: Boolean) :
        VKRequest<Boolean>("messages.edit") {
    init {
        addParam("peer_id", peerId)
        message?.let { addParam("message", it) }
        addParam("message_id", messageId)
        // Coordinates are sent in their Double string form, so 55.75 becomes "55.75". Each one is
        // added on its own, so one can be sent without the other.
        latitude?.let { addParam("lat", it.toString()) }
        longitude?.let { addParam("long", it.toString()) }
        attachment?.let { addParam("attachment", it) }
        addParam("keep_forward_messages", if (keepForwardMessages) 1 else 0)
        addParam("keep_snippets", if (keepSnippets) 1 else 0)
        if (groupId != 0) addParam("group_id", groupId)
        addParam("dont_parse_links", if (dontParseLinks) 1 else 0)
    }

    override fun parse(r: JSONObject): Boolean {
        return r.getInt("response") == 1
    }
}
