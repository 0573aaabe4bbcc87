/*
 * Builds a messages.createChat call with the user ids comma-joined, so [1, 2, 3] goes out as
 * "1,2,3". The title is added only when non-empty, and parse returns the raw JSON.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKMessagesCreateChatRequest(uids: List<Int>, title: String?) : VKRequest<JSONObject>("messages.createChat") {
    init {
        addParam("user_ids", uids.joinToString(","))
        if (!title.isNullOrEmpty()) {
            addParam("title", title)
        }
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
