/*
 * Builds a messages.delete call and wraps the reply in VKApiIdsResponse; spam and delete_for_all
 * are always sent as 1 or 0.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import com.alsarex.kontakt.vk.api.model.VKApiIdsResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKMessagesDeleteRequest(messageIds: List<Int>, spam: Boolean, groupId: Int = 0, deleteForAll: Boolean) :
        VKRequest<VKApiIdsResponse>("messages.delete") {
    init {
        // An empty id list leaves message_ids out entirely instead of sending an empty string.
        if (messageIds.isNotEmpty()) {
            addParam("message_ids", messageIds.joinToString(","))
        }
        addParam("spam", if (spam) 1 else 0)
        if (groupId != 0) {
            addParam("group_id", groupId)
        }
        addParam("delete_for_all", if (deleteForAll) 1 else 0)
    }

    override fun parse(r: JSONObject): VKApiIdsResponse {
        return VKApiIdsResponse(r)
    }
}
