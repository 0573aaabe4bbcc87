package com.alsarex.kontakt.vk.api.requests.video

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

//video.addAlbum - создать альбом видеозаписей
//group_id - идентификатор сообщества в котором создается альбом
//title - название альбома
//privacy - уровень доступа к альбому
class VKVideoAddAlbumRequest(group_id: Int, title: String?, privacy: Array<String>?) : VKRequest<JSONObject>("video.addAlbum") {
    /**
     * A zero group_id and a null or empty title are left out of the request entirely.
     */
    init {
        if (group_id != 0) addParam("group_id", group_id)
        if (!title.isNullOrEmpty()) addParam("title", title)
        if (privacy != null) {
            addParam("privacy", privacy)
        }
    }

    /**
     * Returns the response unchanged, so callers read its fields themselves.
     */
    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
