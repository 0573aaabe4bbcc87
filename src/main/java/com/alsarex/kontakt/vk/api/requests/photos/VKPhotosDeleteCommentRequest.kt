/*
 * Builds a photos.deleteComment call, omitting owner_id when it is 0, and yields true only if
 * response equals 1.
 */
package com.alsarex.kontakt.vk.api.requests.photos

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKPhotosDeleteCommentRequest(ownerId: Int = 0, commentId: Int): VKRequest<Boolean>("photos.deleteComment") {
    init {
        if(ownerId != 0) addParam("owner_id", ownerId)
        addParam("comment_id", commentId)
    }
    override fun parse(r: JSONObject) = r.getInt("response") == 1
}
