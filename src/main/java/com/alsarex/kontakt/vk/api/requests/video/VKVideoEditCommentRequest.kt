/*
 * Builds a video.editComment call that sends comment_id always and owner_id only when non-zero.
 * Its parse returns the raw response JSON.
 */
package com.alsarex.kontakt.vk.api.requests.video

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

//video.editComment - отредактировать комментарий к видеозаписи
//owner_id - идентификатор владельца видеозаписи
//comment_id - идентификатор комментария
//message - новый текст комментария
class VKVideoEditCommentRequest(owner_id: Int = 0,
                                comment_id: Int,
                                message: String? = null,
                                attachments: String? = null) : VKRequest<JSONObject>("video.editComment") {
    init {
        if (owner_id != 0) addParam("owner_id", owner_id)
        addParam("comment_id", comment_id)
        // An empty message is dropped the same as null, so the request then carries no new text.
        if (!message.isNullOrEmpty()) addParam("message", message)
        if (!attachments.isNullOrEmpty()) addParam("attachments", attachments)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
