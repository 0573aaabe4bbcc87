package com.alsarex.kontakt.vk.api.requests.market

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

/**
 * Пожаловаться на товар.
 * ПАРАМЕТРЫ
 * owner_id идентификатор владельца товара.	(Integer)	Да	-
 * item_id идентификатор товара.	(Integer)	Да	-
 * reason причина, по которой имеется претензия к товару:
0 — спам,
1 — детская порнография,
2 — экстремизм,
3 — насилие,
4 — пропаганда наркотиков,
5 — материал для взрослых,
6 — оскорбление,
8 — призывы к суициду.	(Integer)	Да	-
 */
open class VKMarketReportRequest(ownerId: Int,
                                 itemId: Int,
                                 reason: Int) :
    VKRequest<JSONObject>("market.report") {

    init {
        // owner_id is always sent here, zero included.
        addParam("owner_id", ownerId)
        addParam("item_id", itemId)
        // reason is sent as a plain Int, one of the codes above, and nothing checks it here.
        addParam("reason", reason)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
