/*
 * Renames the favourites tag with the given id. The name is sent without any check, and success
 * means response equals 1.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKFaveEditTagRequest(
        id: Int,
        name: String
) : VKRequest<Boolean>("fave.editTag") {

    init {
        addParam("id", id)
        addParam("name", name)
    }

    override fun parse(r: JSONObject): Boolean {
        return r.getInt("response") == 1
    }

}
