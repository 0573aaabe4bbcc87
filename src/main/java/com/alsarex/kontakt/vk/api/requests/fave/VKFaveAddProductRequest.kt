/*
 * Adds a market product to favourites by owner id and item id. access_key is added only when it is
 * not blank, and success means response equals 1.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKFaveAddProductRequest(
        ownerId: Int,
        itemId: Int,
        accessKey: String = ""
) : VKRequest<Boolean>("fave.addProduct") {

    init {
        addParam("owner_id", ownerId)
        addParam("id", itemId)
        if (!accessKey.isBlank()) {
            addParam("access_key", accessKey)
        }
    }

    override fun parse(r: JSONObject): Boolean {
        return r.getInt("response") == 1
    }
}
