/*
 * Builds a photos.restoreComment call, leaving out owner_id when it is 0, and returns the raw JSON
 * reply.
 */
package com.alsarex.kontakt.vk.api.requests.photos

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKPhotosRestoreCommentRequest(ownerId: Int = 0, commentId: Int): VKRequest<JSONObject>("photos.restoreComment") {
    init {
        if(ownerId != 0) addParam("owner_id", ownerId)
        addParam("comment_id", commentId)
    }
    override fun parse(r: JSONObject) = r
}
