package com.alsarex.kontakt.vk.api.requests.market

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

/**
 * Восстановить комментарий к товару.
 * ПАРАМЕТРЫ
 * owner_id идентификатор владельца товара.	(Integer)	Да	-
 * comment_id идентификатор комментария.
 */
open class VKMarketRestoreCommentRequest(ownerId: Int = 0,
                                        commentId: Int) :
    VKRequest<JSONObject>("market.restoreComment") {

    init {
        // Zero ownerId leaves owner_id out, while comment_id is always sent.
        if (ownerId != 0)
            addParam("owner_id", ownerId)

        addParam("comment_id", commentId)
    }

    /**
     * The raw reply is returned as is.
     */
    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
