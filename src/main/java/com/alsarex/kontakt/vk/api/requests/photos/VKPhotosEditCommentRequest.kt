/*
 * Builds a photos.editComment call and returns the raw JSON reply.
 */
package com.alsarex.kontakt.vk.api.requests.photos

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKPhotosEditCommentRequest(ownerId: Int = 0, commentId: Int, message: String? = null, attachments: String? = null): VKRequest<JSONObject>("photos.editComment") {
    init {
        if(ownerId != 0) addParam("owner_id", ownerId)
        addParam("comment_id", commentId)
        // Null and empty text are both dropped, so an empty string is never sent for message or
        // attachments.
        message?.takeIf(String::isNotEmpty)?.let { addParam("message", it) }
        attachments?.takeIf(String::isNotEmpty)?.let { addParam("attachments", it) }
    }
    override fun parse(r: JSONObject) = r
}
