package com.alsarex.kontakt.vk.api.requests.market

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

/**
 * Удаляет комментарий к товару.
 * ПАРАМЕТРЫ
 * owner_id	идентификатор владельца товара.	(Integer)	Да	-
 * comment_id	идентификатор комментария, который нужно удалить.	(Integer)	Да	-
 */
class VKMarketDeleteCommentRequest(ownerId: Int = 0, commentId: Int) :
    VKRequest<Boolean>("market.deleteComment") {

    init {
        if (ownerId != 0)
            addParam("owner_id", ownerId)

        addParam("comment_id", commentId)
    }

    /**
     * True only when response is exactly 1. org.json throws JSONException if the key is missing or
     * cannot be read as an int.
     */
    override fun parse(r: JSONObject): Boolean {
        return r.getInt("response") == 1
    }
}
