package com.alsarex.kontakt.vk.api.requests.market

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

/**
 * Пожаловаться на комментарий.
 * ПАРАМЕТРЫ
 * owner_id идентификатор владельца товара.	(Integer)	Да	-
 * comment_id идентификатор комментария.	(Integer)	Да	-
 * reason причина, по которой жалуются на запись:
"0" — спам,
"1" — детская порнография,
"2" — экстремизм,
"3" — насилие,
"4" — пропаганда наркотиков,
"5" — материал для взрослых,
"6" — оскорбление,
"8" — призывы к суициду.	(Integer)	Да	-
 */
open class VKMarketReportCommentRequest(ownerId: Int,
                                        commentId: Int,
                                        reason: Int) :
    VKRequest<JSONObject>("market.reportComment") {

    init {
        // owner_id is always sent here, even when zero.
        addParam("owner_id", ownerId)
        addParam("comment_id", commentId)
        // reason goes as its decimal string, e.g. 8 becomes "8". Valid codes are those listed
        // above, with no 7.
        addParam("reason", reason.toString())
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
