/*
 * Builds a photos.createComment call and returns the raw JSON reply. Only non-empty optional
 * values become parameters, while photo_id and from_group are always sent.
 */
package com.alsarex.kontakt.vk.api.requests.photos

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKPhotosCreateCommentRequest(
        ownerId: Int = 0,
        photoId: Int,
        message: String? = null,
        attachments: String? = null,
        fromGroup: Boolean = false,
        replyToCommentId: Int? = null,
        stickerId: Int? = null,
        accessKey: String? = null,
        guid: String? = null
): VKRequest<JSONObject>("photos.createComment") {
    init {
        // 0 means unset, so the default leaves owner_id out rather than sending 0.
        if(ownerId != 0) addParam("owner_id", ownerId)
        addParam("photo_id", photoId)
        message?.takeIf(String::isNotEmpty)?.let { addParam("message", it) }
        attachments?.takeIf(String::isNotEmpty)?.let { addParam("attachments", it) }
        // from_group is sent as 1 or 0, even when false.
        addParam("from_group", if(fromGroup) 1 else 0)
        // A given id goes out under the reply_to_comment key.
        replyToCommentId?.let { addParam("reply_to_comment", it) }
        stickerId?.let { addParam("sticker_id", it) }
        accessKey?.takeIf(String::isNotEmpty)?.let { addParam("access_key", it) }
        guid?.takeIf(String::isNotEmpty)?.let { addParam("guid", it) }
    }
    override fun parse(r: JSONObject) = r
}
