/*
 * Builds a friends.getRequests call; every flag is sent as 1 or 0, and the reply goes to
 * VKApiGetArrayIdsResponse.
 */
package com.alsarex.kontakt.vk.api.requests.friends

import com.alsarex.kontakt.vk.api.model.VKApiGetArrayIdsResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKFriendsGetRequestsRequest(
        offset: Int,
        count: Int,
        extended: Boolean = true,
        needMutual: Boolean = false,
        outgoing: Boolean,
        sort: Int = 0,
        needViewed: Boolean = false,
        suggested: Boolean = false)
    : VKRequest<VKApiGetArrayIdsResponse>("friends.getRequests") {

    init {
        addParam("offset", offset)
        addParam("count", count)
        // extended defaults to true, so extended=1 goes out unless the caller passes false.
        addParam("extended", if (extended) 1 else 0)
        addParam("need_mutual", if (needMutual) 1 else 0)
        addParam("out", if (outgoing) 1 else 0)
        // sort is sent only for incoming requests; with outgoing true it is left out, whatever its
        // value.
        if (!outgoing) {
            addParam("sort", sort)
        }
        addParam("need_viewed", if (needViewed) 1 else 0)
        addParam("suggested", if (suggested) 1 else 0)
    }

    override fun parse(r: JSONObject): VKApiGetArrayIdsResponse {
        return VKApiGetArrayIdsResponse(r)
    }
}
