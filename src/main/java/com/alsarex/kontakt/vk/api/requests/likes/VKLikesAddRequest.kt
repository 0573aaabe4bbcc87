/*
 * Builds a likes.add call whose parameters are all set at construction, while parse wraps the JSON
 * reply in VKApiLikesResponse.
 */
package com.alsarex.kontakt.vk.api.requests.likes

import com.alsarex.kontakt.vk.api.model.VKApiLikesResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKLikesAddRequest(type: String, ownerId: Int = 0, itemId: Int, accessKey: String? = null) :
    VKRequest<VKApiLikesResponse>("likes.add") {

    init {
        addParam("type", type)

        // With the default ownerId of 0, no owner_id is sent at all; a null or empty accessKey is
        // likewise left out.
        if (ownerId != 0)
            addParam("owner_id", ownerId)

        addParam("item_id", itemId)

        if (!accessKey.isNullOrEmpty())
            addParam("access_key", accessKey)
    }

    override fun parse(r: JSONObject): VKApiLikesResponse {
        return VKApiLikesResponse(r)
    }
}
