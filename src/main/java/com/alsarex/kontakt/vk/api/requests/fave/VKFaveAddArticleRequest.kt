/*
 * Sends fave.addArticle with the given url and returns true only when the response field equals 1.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKFaveAddArticleRequest(
        url: String
) : VKRequest<Boolean>("fave.addArticle") {

    init {
        addParam("url", url)
    }

    /**
     * Any other integer gives false. A missing or non-integer response makes getInt throw a
     * JSONException.
     */
    override fun parse(r: JSONObject) = r.getInt("response") == 1

}
