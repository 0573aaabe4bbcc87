package com.alsarex.kontakt.vk.api.requests.video

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

//video.delete - удалить видеозапись
//video_id - идентификатор видеозаписи
//owner_id - идентификатор владельца видеозаписи
//target_id - идентификатор пользователя или сообщества, которому принадлежит видеозапись
class VKVideoDeleteRequest(video_id: Int,
                           owner_id: Int = 0,
                           target_id: Int) : VKRequest<JSONObject>("video.delete") {
    /**
     * video_id and target_id are always sent, while owner_id is sent only when nonzero, so its
     * default 0 means omitted.
     */
    init {
        addParam("video_id", video_id)
        if (owner_id != 0) addParam("owner_id", owner_id)
        addParam("target_id", target_id)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
