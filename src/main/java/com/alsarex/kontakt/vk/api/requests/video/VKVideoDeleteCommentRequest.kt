package com.alsarex.kontakt.vk.api.requests.video

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

//video.deleteComment - удалить комментарий к видеозаписи
//owner_id - идентификатор владельца видеозаписи
//comment_id - идентификатор комментария для удаления
class VKVideoDeleteCommentRequest(owner_id: Int = 0,
                                  comment_id: Int) : VKRequest<Boolean>("video.deleteComment") {
    init {
        if (owner_id != 0) addParam("owner_id", owner_id)
        addParam("comment_id", comment_id)
    }

    /**
     * This is true only when "response" equals 1, and getInt throws if the key is absent or not
     * numeric.
     */
    override fun parse(r: JSONObject): Boolean {
        return r.getInt("response") == 1//Returns 1 if the comment has been deleted
    }
}
