/*
 * Builds a groups.ban call. The init block adds each parameter and leaves out the optional ones
 * that are unset, and parse returns the reply JSON as received.
 */
package com.alsarex.kontakt.vk.api.requests.groups

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKGroupsBanRequest(
        groupId: Int,
        ownerId: Int,
        endDate: Long = 0L,
        reason: Int,
        comment: String?,
        commentVisible: Boolean
) : VKRequest<JSONObject>("groups.ban") {

    init {
        addParam("group_id", groupId)
        addParam("owner_id", ownerId)
        // When endDate is 0 (the default) or negative, no end_date is sent.
        if (endDate > 0L) {
            addParam("end_date", endDate)
        }
        addParam("reason", reason)

        // comment_visible is sent only together with a non-empty comment, so commentVisible has no
        // effect when comment is null or empty.
        if (!comment.isNullOrEmpty()) {
            addParam("comment", comment)
            addParam("comment_visible", if (commentVisible) 1 else 0)
        }
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
