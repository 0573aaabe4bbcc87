package com.alsarex.kontakt.vk.api.requests.video

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

//video.report - пожаловаться на видеозапись
//owner_id - идентификатор владельца видеозаписи
//video_id - идентификатор видеозаписи
//comment - текст жалобы
//search_query - если жалоба отправлена из результатов поиска, это поле может содержать поисковый запрос
//reason - причина жалобы: 0 спам, 1 детская порнография, 2 экстремизм, 3 насилие, 4 пропаганда наркотиков, 5 материал для взрослых, 6 оскорбление, 8 призыв к суициду
class VKVideoReportRequest(owner_id: Int,
                           video_id: Int,
                           reason: Int,
                           comment: String? = null,
                           search_query: String? = null) : VKRequest<JSONObject>("video.report") {
    /**
     * owner_id, video_id and reason are always sent, and reason is passed through unchecked
     * against the codes listed above.
     */
    init {
        addParam("owner_id", owner_id)
        addParam("video_id", video_id)
        addParam("reason", reason)
        // Null or empty comment and search_query are omitted, and search_query is meant only for
        // reports made from search results.
        if (!comment.isNullOrEmpty()) addParam("comment", comment)
        if (!search_query.isNullOrEmpty()) addParam("search_query", search_query)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
