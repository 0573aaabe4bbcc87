/*
 * Builds a likes.delete call from its constructor arguments, skipping owner_id when ownerId is 0,
 * and parse wraps the reply in VKApiLikesResponse.
 */
package com.alsarex.kontakt.vk.api.requests.likes

import com.alsarex.kontakt.vk.api.model.VKApiLikesResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKLikesDeleteRequest(type: String, ownerId: Int = 0, itemId: Int) :
    VKRequest<VKApiLikesResponse>("likes.delete") {

    init {
        addParam("type", type)

        if (ownerId != 0)
            addParam("owner_id", ownerId)

        addParam("item_id", itemId)
    }

    override fun parse(r: JSONObject): VKApiLikesResponse {
        return VKApiLikesResponse(r)
    }
}
