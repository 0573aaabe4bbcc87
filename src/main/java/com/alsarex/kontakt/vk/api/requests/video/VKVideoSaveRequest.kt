package com.alsarex.kontakt.vk.api.requests.video

import com.alsarex.kontakt.vk.api.model.video.VKApiVideoSaveResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

//video.save
//После загрузки и сохранения ссылку на видеозапись (на стене, в новости и т. д.) можно составить следующим образом:
//https://vk.com/videoOWNER_ID_VID,
//где owner_id - идентификатор пользователя или сообщества, которому принадлежит видеозапись, а vid — идентификатор видеозаписи video. XXX (если и owner_id, и vid записаны с тире, знак минус нужно убрать).
class VKVideoSaveRequest(
        name: String,
        description: String = "asd",
        isPrivate: Boolean = false,
        compression: Boolean = true
) : VKRequest<VKApiVideoSaveResponse>("video.save") {
    init {
        addParam("name", name)
        addParam("description", description)
        // Flags here go as the strings "1" or "0", not as ints like the other requests.
        addParam("is_private", if (isPrivate) "1" else "0")
        // wallpost, repeat and no_comments are fixed at 0 and callers cannot set them.
        addParam("wallpost", "0")
        addParam("repeat", "0")
        addParam("no_comments", "0")
        addParam("compression", if (compression) "1" else "0")
    }

    override fun parse(r: JSONObject): VKApiVideoSaveResponse {
        return VKApiVideoSaveResponse(r)
    }
}
