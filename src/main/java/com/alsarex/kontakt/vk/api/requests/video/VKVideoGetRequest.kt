package com.alsarex.kontakt.vk.api.requests.video

import com.alsarex.kontakt.vk.api.model.VKApiExtendedVideosResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

//video.get - получить информацию о видеозаписи
//videos - ID видеозаписей <owner_id_video_id>
//album_id - идентификатор альбома, информацию по видеозаписям которого нужно получить
//count - количество возвращаемых видеозаписей
//offset - смещение необходимое для выборки определенного подмножества видеозаписей
//extended - бит, обозначающий, нужно ли возвращать расширенную информацию о видеозаписях
class VKVideoGetRequest(owner_id: Int = 0,
                        videos: List<String>? = null,
                        album_id: Int? = null,
                        count: Int? = null,
                        offset: Int? = null,
                        extended: Boolean) : VKRequest<VKApiExtendedVideosResponse>("video.get") {
    init {
        if (owner_id != 0) addParam("owner_id", owner_id)
        // Ids are joined with commas, e.g. ["1_2", "1_3"] becomes "1_2,1_3", and an empty list
        // sends no videos parameter.
        if (!videos.isNullOrEmpty()) addParam("videos", videos.joinToString(","))
        // Null album_id, count and offset are omitted, but zero is still sent.
        if (album_id != null) addParam("album_id", album_id)
        if (count != null) addParam("count", count)
        if (offset != null) addParam("offset", offset)
        // extended is always sent as 1 or 0.
        addParam("extended", if (extended) 1 else 0)
    }

    override fun parse(r: JSONObject): VKApiExtendedVideosResponse {
        return VKApiExtendedVideosResponse(r)
    }
}
