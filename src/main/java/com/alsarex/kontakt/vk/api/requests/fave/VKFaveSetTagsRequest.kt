/*
 * Builds a fave.setTags call for one item; owner id and tag ids are always sent, the other
 * parameters only when set.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKFaveSetTagsRequest(itemType: String = "", itemOwnerId: Int, itemId: Int = 0, tagIds: ArrayList<Int> = arrayListOf(), linkId: Int = 0, linkUrl: String = "") : VKRequest<Boolean>("fave.setTags") {
    init {
        // An empty itemType passes this check and is then left out of the request.
        require(itemType in listOf("post", "video", "product", "article", "link", ""))
        require(!tagIds.isEmpty())
        addParam("item_owner_id", itemOwnerId)
        addParam("tag_ids", tagIds.joinToString(","))
        itemId.takeIf { it != 0 }?.let { addParam("item_id", it) }
        itemType.takeIf { it != "" }?.let { addParam("item_type", it) }
        linkId.takeIf { it != 0 }?.let { addParam("link_id", it) }
        // A whitespace-only URL counts as unset, unlike the plain empty-string test used for
        // itemType.
        linkUrl.takeIf { !it.isBlank() }?.let { addParam("link_url", it) }
    }

    override fun parse(r: JSONObject) = r.getInt("response") == 1
}
