/*
 * Builds a fave.setPageTags call that tags a user or group page, joining tag ids into one
 * comma-separated value.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKFaveSetPageTagsRequest(userId: Int = 0, groupId: Int = 0, tagIds: ArrayList<Int> = arrayListOf()) : VKRequest<Boolean>("fave.setPageTags") {
    init {
        // Zero marks an id as unset; require throws IllegalArgumentException unless at least one
        // id is set.
        require(userId != 0 || groupId != 0)
        require(!tagIds.isEmpty())
        userId.takeIf { it != 0 }?.let { addParam("user_id", it) }
        groupId.takeIf { it != 0 }?.let { addParam("group_id", it) }
        addParam("tag_ids", tagIds.joinToString(","))
    }

    override fun parse(r: JSONObject) = r.getInt("response") == 1
}
