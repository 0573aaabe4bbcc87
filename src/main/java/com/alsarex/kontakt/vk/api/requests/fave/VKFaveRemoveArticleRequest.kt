/*
 * Removes an article from favourites by owner id and article id. ref is sent only when it is not
 * blank, and the result is true only when response equals 1.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKFaveRemoveArticleRequest(
        ownerId: Int,
        articleId: Int,
        ref: String = ""
) : VKRequest<Boolean>("fave.removeArticle") {

    init {
        addParam("owner_id", ownerId)
        addParam("article_id", articleId)

        if (!ref.isBlank()) {
            addParam("ref", ref)
        }
    }

    override fun parse(r: JSONObject) = r.getInt("response") == 1

}
