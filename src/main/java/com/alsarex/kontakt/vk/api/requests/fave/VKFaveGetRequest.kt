/*
 * Queries fave.get with an optional item-type filter. count must be in 1..100, and itemType must
 * be one of the listed kinds or empty. extended and is_from_snackbar are always sent as 1 or 0.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.alsarex.kontakt.vk.api.model.VKApiGetFavesResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKFaveGetRequest(
        itemType: String = "",
        extended: Boolean = false,
        tagId: Int = 0,
        offset: Int = 0,
        count: Int = 1,
        fields: String = "",
        isFromSnackbar: Boolean = false
) : VKRequest<VKApiGetFavesResponse>("fave.get") {

    init {
        // For example, count 101 or itemType "photo" throws IllegalArgumentException before any
        // parameter is set.
        require(count in 1..100)
        require(listOf("post", "video", "product", "article", "link", "").contains(itemType))
        addParam("item_type", itemType)
        addParam("extended", if (extended) 1 else 0)
        addParam("count", count)
        // tag_id and offset are omitted when they are 0, and fields is omitted when it is blank,
        // so the defaults add none of the three.
        if (tagId != 0) {
            addParam("tag_id", tagId)
        }
        if (offset != 0) {
            addParam("offset", offset)
        }

        if (!fields.isBlank()) {
            addParam("fields", fields)
        }

        addParam("is_from_snackbar", if (isFromSnackbar) 1 else 0)
    }

    override fun parse(r: JSONObject): VKApiGetFavesResponse = VKApiGetFavesResponse(r)
}
