/*
 * Builds a friends.getMutual call; ids of 0 or null and empty lists or strings are omitted, while
 * count and offset are always sent.
 */
package com.alsarex.kontakt.vk.api.requests.friends

import com.alsarex.kontakt.vk.api.model.VKApiArrayIdsResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKFriendsGetMutualRequest(
        sourceUid: Int? = null,
        targetUid: Int? = null,
        targetUids: List<Int>? = null,
        order: String? = null,
        count: Int,
        offset: Int)
    : VKRequest<VKApiArrayIdsResponse>("friends.getMutual") {

    init {
        if (sourceUid != null && sourceUid != 0) {
            addParam("source_uid", sourceUid)
        }
        if (targetUid != null && targetUid != 0) {
            addParam("target_uid", targetUid)
        }
        // A target list such as [5, 9] goes out as "5,9"; targetUid and targetUids are both sent
        // when both are set.
        if (targetUids != null && targetUids.isNotEmpty()) {
            addParam("target_uids", targetUids.joinToString(","))
        }
        if (order != null && order.isNotEmpty()) {
            addParam("order", order)
        }
        addParam("count", count)
        addParam("offset", offset)
    }

    override fun parse(r: JSONObject): VKApiArrayIdsResponse {
        return VKApiArrayIdsResponse(r)
    }
}
