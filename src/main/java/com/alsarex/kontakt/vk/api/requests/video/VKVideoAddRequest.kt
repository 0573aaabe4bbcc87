package com.alsarex.kontakt.vk.api.requests.video

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

//video.add - добавить видеозапись в список пользователя
//target_id - идентификатор пользователя или сообщества, которому принадлежит видеозапись
//video_id - идентификатор видеозаписи (в ВК)
//owner_id - идентификатор владельца видеозаписи (в ВК)
class VKVideoAddRequest(target_id: Int, video_id: Int, owner_id: Int) : VKRequest<JSONObject>("video.add") {
    /**
     * All three ids are always sent, zeros included; here zero is not treated as absent.
     */
    init {
        addParam("target_id", target_id)
        addParam("video_id", video_id)
        addParam("owner_id", owner_id)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
