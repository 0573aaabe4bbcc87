/*
 * Builds a photos.reportComment call with all three values always sent, and returns the raw JSON
 * reply without inspecting it.
 */
package com.alsarex.kontakt.vk.api.requests.photos

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKPhotosReportCommentRequest(ownerId: Int, commentId: Int, reason: Int): VKRequest<JSONObject>("photos.reportComment") {
    init {
        addParam("owner_id", ownerId)
        addParam("comment_id", commentId)
        addParam("reason", reason)
    }
    override fun parse(r: JSONObject) = r
}
