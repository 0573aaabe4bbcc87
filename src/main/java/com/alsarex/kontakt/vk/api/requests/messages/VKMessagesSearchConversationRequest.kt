package com.alsarex.kontakt.vk.api.requests.messages

import com.alsarex.kontakt.vk.api.model.VKApiConversationsResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

/**
 * Returns a list of the current user's conversations matching the search criteria.
 * @param q search query string, e.g. Andrew
 * @param count number of conversations to return
 * @param extended 1 — to return additional fields for users and communities. Default 0.
 * @param fields list of additional fields for user
 * @param group_id group id (used in community messages)
 */
class VKMessagesSearchConversationRequest(val myId: Int, q: String?, count: Int, extended: Boolean, fields: String?, group_id: Int = 0
) : VKRequest<VKApiConversationsResponse>("messages.searchConversations") {

    init {
        // A null or empty q is left out rather than sent as an empty string.
        if(!q.isNullOrEmpty())
            addParam("q", q)
        addParam("count", count)
        addParam("extended", if (extended) 1 else 0)
        if(!fields.isNullOrEmpty())
            addParam("fields", fields)

        if(group_id != 0)
            addParam("group_id", group_id)
    }

    /**
     * myId is never sent to the server. It is kept only so the parsed response can be built with
     * it.
     */
    override fun parse(r: JSONObject): VKApiConversationsResponse {
        return VKApiConversationsResponse(myId, r)
    }
}
