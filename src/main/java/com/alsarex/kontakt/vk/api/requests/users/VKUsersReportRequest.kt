/*
 * Builds a users.report call and returns the raw JSON reply unchanged from parse.
 */
package com.alsarex.kontakt.vk.api.requests.users

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKUsersReportRequest(userId: Int, type: String, comment: String? = null) :
    VKRequest<JSONObject>("users.report") {
    override fun parse(r: JSONObject): JSONObject {
        return r
    }

    init {
        addParam("user_id", userId)
        addParam("type", type)
        // An empty comment is treated the same as null and is not sent.
        if (!comment.isNullOrEmpty()) addParam("comment", comment)
    }
}
