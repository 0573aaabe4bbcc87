package com.alsarex.kontakt.vk.api.requests.messages

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKMessagesEditRequest(peerId: Long, message: String? = null, messageId: Int, latitude: Double? = null,
                            longitude: Double? = null, attachment: String? = null, keepForwardMessages: Boolean,
                            keepSnippets: Boolean, groupId: Int = 0, dontParseLinks: Boolean) :
        VKRequest<Boolean>("messages.edit") {
    override fun parse(r: JSONObject): Boolean {
        // True only when the response equals 1; any other integer gives false.
        return r.getInt("response") == 1
    }
}
