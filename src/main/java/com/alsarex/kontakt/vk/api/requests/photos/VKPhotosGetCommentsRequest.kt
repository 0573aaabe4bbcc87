/*
 * Builds a photos.getComments call and wraps the reply in VKApiGetCommentsResponse. Flags go out
 * as 1 or 0, while blank strings and null optionals are left out.
 */
package com.alsarex.kontakt.vk.api.requests.photos

import com.alsarex.kontakt.vk.api.model.VKApiGetCommentsResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKPhotosGetCommentsRequest(
        ownerId: Int,
        photoId: Int,
        needLikes: Boolean,
        startCommentId: Int? = null,
        offset: Int,
        count: Int,
        sort: String?,
        accessKey: String? = null,
        extended: Boolean,
        fields: String? = null
): VKRequest<VKApiGetCommentsResponse>("photos.getComments") {
    init {
        // owner_id is sent only when not 0, though this parameter has no default.
        if(ownerId != 0) addParam("owner_id", ownerId)
        addParam("photo_id", photoId)
        addParam("need_likes", if(needLikes) 1 else 0)
        // start_comment_id is sent only when given, while offset and count are always sent.
        startCommentId?.let { addParam("start_comment_id", it) }
        addParam("offset", offset)
        addParam("count", count)
        sort?.takeIf(String::isNotEmpty)?.let { addParam("sort", it) }
        accessKey?.takeIf(String::isNotEmpty)?.let { addParam("access_key", it) }
        addParam("extended", if(extended) 1 else 0)
        fields?.takeIf(String::isNotEmpty)?.let { addParam("fields", it) }
    }
    override fun parse(r: JSONObject) = VKApiGetCommentsResponse(r)
}
