package com.alsarex.kontakt.vk.api.requests.video

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

//video.restore - восстановить удалённую видеозапись
//owner_id - идентификатор владельца видеозаписи
//video_id - идентификатор видеозаписи
class VKVideoRestoreRequest(owner_id: Int = 0,
                            video_id: Int) : VKRequest<JSONObject>("video.restore") {
    init {
        // owner_id is sent only when nonzero, so the default 0 leaves it out.
        if (owner_id != 0) addParam("owner_id", owner_id)
        addParam("video_id", video_id)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }

}
