/*
 * Builds a video.createComment call. The init block adds only the parameters the caller set,
 * treating owner_id 0, null and empty strings as absent. parse hands back the response JSON
 * unchanged.
 */
package com.alsarex.kontakt.vk.api.requests.video

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

//video.createComment - добавить комментарий к видеозаписи
//owner_id - идентификатор владельца видеозаписи
//video_id - идентификатор видеозаписи
//message - текст комментария
//guid - уникальный идентификатор, предназначенный для предотвращения повторной отправки одинакового комментария.
class VKVideoCreateCommentRequest(owner_id: Int = 0,
                                  video_id: Int,
                                  message: String? = null,
                                  attachments: String? = null,
                                  from_group: Boolean = false,
                                  reply_to_comment: Int? = null,
                                  sticker_id: Int? = null,
                                  guid: String? = null) : VKRequest<JSONObject>("video.createComment") {
    init {
        // An owner_id of 0 is omitted, so 0 itself can never be sent.
        if (owner_id != 0) addParam("owner_id", owner_id)
        addParam("video_id", video_id)
        if (!message.isNullOrEmpty()) addParam("message", message)
        if (!attachments.isNullOrEmpty()) addParam("attachments", attachments)
        // from_group is always sent, as 1 or 0, even at its false default.
        addParam("from_group", if (from_group) 1 else 0)
        // Only null is skipped here, so 0 is still sent as reply_to_comment.
        if (reply_to_comment != null) addParam("reply_to_comment", reply_to_comment)
        if (sticker_id != null) addParam("sticker_id", sticker_id)
        if (!guid.isNullOrEmpty()) addParam("guid", guid)
    }

    /**
     * Returns the whole response object, and callers read the fields they need from it.
     */
    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
