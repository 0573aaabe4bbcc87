/*
 * Builds a fave.removePost call from owner and item ids; parse returns true only when response
 * equals 1.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKFaveRemovePostRequest(ownerId: Int, itemId: Int) : VKRequest<Boolean>("fave.removePost") {
    init {
        addParam("owner_id", ownerId)
        addParam("id", itemId)
    }

    override fun parse(r: JSONObject) = r.getInt("response") == 1
}
