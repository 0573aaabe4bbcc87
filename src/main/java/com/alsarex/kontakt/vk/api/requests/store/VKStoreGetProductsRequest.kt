/*
 * Assembles a store call from filter, type, merchant, section and product id arguments. Its
 * onExecute writes language, device id and a pinned API version into the parameters, then hands an
 * explicitly built method call to the manager. The reply is parsed into a
 * VKApiStoreGetStickerPackItemsResponse.
 */
package com.alsarex.kontakt.vk.api.requests.store

import com.alsarex.kontakt.vk.api.model.store.VKApiStoreGetStickerPackItemsResponse
import com.vk.api.sdk.VKApiManager
import com.vk.api.sdk.VKMethodCall
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKStoreGetProductsRequest(
    filters: String, type: String, extended: Boolean,
    merchant: String, section: String, productIds: List<String>
) : VKRequest<VKApiStoreGetStickerPackItemsResponse>("store.getStockItems") {

    init {
        addParam("filters", filters)
        addParam("type", type)
        if (extended)
            addParam("extended", 1)
        // Blank merchant or section strings, including ones made only of spaces, are left out
        // rather than sent empty.
        if (merchant.isNotBlank())
            addParam("merchant", merchant)
        if (section.isNotBlank())
            addParam("section", section)
        if (!productIds.isNullOrEmpty())
            addParam("product_ids", productIds)
    }

    // Sets lang, device id and a fixed API version before executing
    override fun onExecute(manager: VKApiManager): VKApiStoreGetStickerPackItemsResponse {
        val config = manager.config
        params["lang"] = config.lang
        params["device_id"] = config.deviceId.value
        // The v parameter and the version given to the builder both come from the same constant,
        // so the two always agree.
        params["v"] = VK_API_VERSION
        return manager.execute(VKMethodCall.Builder()
            .args(params)
            .method(method)
            .version(VK_API_VERSION)
            .build(), this)
    }

    override fun parse(r: JSONObject): VKApiStoreGetStickerPackItemsResponse {
        return VKApiStoreGetStickerPackItemsResponse(r)
    }

    companion object {
        private const val VK_API_VERSION = "5.130"
    }
}
