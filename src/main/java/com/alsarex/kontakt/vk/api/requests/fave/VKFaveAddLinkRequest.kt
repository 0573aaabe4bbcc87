/*
 * Sends fave.addLink with the given link and reports success only when the response field equals
 * 1.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKFaveAddLinkRequest(
        link: String
) : VKRequest<Boolean>("fave.addLink") {

    init {
        addParam("link", link)
    }

    override fun parse(r: JSONObject) = r.getInt("response") == 1

}
