package com.alsarex.kontakt.vk.api.requests.video

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

//video.reportComment - пожаловаться на комментарий к видеозаписи
//owner_id - идентификатор владельца видеозаписи
//comment_id - идентификатор комментария
//reason - причина жалобы: 0 спам, 1 детская порнография, 2 экстремизм, 3 насилие, 4 пропаганда наркотиков, 5 материал для взрослых, 6 оскорбление, 8 призыв к суициду
class VKVideoReportCommentRequest(owner_id: Int,
                                  comment_id: Int,
                                  reason: Int) : VKRequest<JSONObject>("video.reportComment") {
    /**
     * owner_id has no default and is always sent, even 0, and reason goes through unchecked
     * against the codes above.
     */
    init {
        addParam("owner_id", owner_id)
        addParam("comment_id", comment_id)
        addParam("reason", reason)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
