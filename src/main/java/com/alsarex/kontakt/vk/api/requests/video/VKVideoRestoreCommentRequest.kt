package com.alsarex.kontakt.vk.api.requests.video

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

//video.restoreComment - восстановить удалённый комментарий к видеозаписи
//owner_id - идентификатор владельца видеозаписи
//comment_id - идентификатор комментария
class VKVideoRestoreCommentRequest(owner_id: Int = 0,
                                   comment_id: Int) : VKRequest<JSONObject>("video.restoreComment") {
    init {
        // The default owner_id of 0 is never sent, while comment_id always is.
        if (owner_id != 0) addParam("owner_id", owner_id)
        addParam("comment_id", comment_id)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
