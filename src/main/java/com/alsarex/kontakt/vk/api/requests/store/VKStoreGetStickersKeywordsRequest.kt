/*
 * Requests sticker keywords for the given sticker and product ids. It overrides onExecute so that
 * language, device id and a pinned API version are written into the parameters before the manager
 * executes the call. The JSON reply becomes a VKApiStoreGetStickersKeywordsResponse.
 */
package com.alsarex.kontakt.vk.api.requests.store

import com.alsarex.kontakt.vk.api.model.store.VKApiStoreGetStickersKeywordsResponse
import com.vk.api.sdk.VKApiManager
import com.vk.api.sdk.VKMethodCall
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKStoreGetStickersKeywordsRequest(
    stickersIds: List<String>, productsIds: List<String>, aliasses: Boolean,
    allProducts: Boolean, needStickers: Boolean
) : VKRequest<VKApiStoreGetStickersKeywordsResponse>("store.getStickersKeywords") {

    init {
        // Empty id lists are skipped, so if both lists are empty, neither stickers_ids nor
        // products_ids is sent.
        if (!stickersIds.isNullOrEmpty())
            addParam("stickers_ids", stickersIds)
        if (!productsIds.isNullOrEmpty())
            addParam("products_ids", productsIds)
        // aliases and need_stickers are sent, as "0", only when switched off. Passing true leaves
        // them out of the request entirely.
        if (!aliasses)
            addParam("aliases", "0")
        if (allProducts)
            addParam("all_products", 1)
        if (!needStickers)
            addParam("need_stickers", "0")
    }

    // Sets lang, device id and a fixed API version before executing
    override fun onExecute(manager: VKApiManager): VKApiStoreGetStickersKeywordsResponse {
        val config = manager.config
        params["lang"] = config.lang
        params["device_id"] = config.deviceId.value
        params["v"] = VK_API_VERSION
        return manager.execute(VKMethodCall.Builder()
            .args(params)
            .method(method)
            .version(VK_API_VERSION)
            .build(), this)
    }

    override fun parse(r: JSONObject): VKApiStoreGetStickersKeywordsResponse {
        return VKApiStoreGetStickersKeywordsResponse(r)
    }

    private companion object {
        private const val VK_API_VERSION = "5.130"
    }
}
