/*
 * Fetches stock items for one section and type through store.getStockItems and parses the reply
 * into a VKApiStoreGetStickerPackItemsResponse. Section and type are always sent, even when empty,
 * and extended is sent only when true.
 */
package com.alsarex.kontakt.vk.api.requests.store

import com.alsarex.kontakt.vk.api.model.store.VKApiStoreGetStickerPackItemsResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKStoreGetStockItemsRequest(
    section: String, type: String, extended: Boolean
) : VKRequest<VKApiStoreGetStickerPackItemsResponse>("store.getStockItems") {

    init {
        addParam("section", section)
        addParam("type", type)
        if (extended)
            addParam("extended", 1)
    }

    override fun parse(r: JSONObject): VKApiStoreGetStickerPackItemsResponse {
        return VKApiStoreGetStickerPackItemsResponse(r)
    }
}
