/*
 * Builds a paged messages.getConversations call and parses the reply with
 * VKApiConversationsWithMessageResponse. The parser is given myId and the weakly held Context,
 * which is null once it has been collected.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import android.content.Context

import com.alsarex.kontakt.vk.api.model.VKApiConversationsWithMessageResponse
import com.vk.api.sdk.requests.VKRequest

import java.lang.ref.WeakReference

import org.json.JSONObject

open class VKMessagesGetConversationsRequest(val weakContext: WeakReference<Context>, val myId: Int, offset: Int, count: Int,
                                        filter: String? = null, extended: Boolean, startMessageId: Int? = null,
                                        fields: String? = null, groupId: Int = 0) :
        VKRequest<VKApiConversationsWithMessageResponse>("messages.getConversations") {
    init {
        // offset and count go out on every call, even when zero. The optional filter, fields,
        // startMessageId and groupId are added only when non-null, non-empty or non-zero.
        addParam("offset", offset)
        addParam("count", count)
        if (!filter.isNullOrEmpty()) {
            addParam("filter", filter)
        }
        addParam("extended", if (extended) 1 else 0)
        if (startMessageId != null) {
            addParam("start_message_id", startMessageId)
        }
        if (!fields.isNullOrEmpty()) {
            addParam("fields", fields)
        }
        if (groupId != 0) {
            addParam("group_id", groupId)
        }
    }

    override fun parse(r: JSONObject): VKApiConversationsWithMessageResponse {
        return VKApiConversationsWithMessageResponse(weakContext.get(), myId, r)
    }
}
