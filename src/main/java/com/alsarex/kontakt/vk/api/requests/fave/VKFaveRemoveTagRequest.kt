/*
 * Builds a fave.removeTag call for one tag id; parse yields true only when response is 1.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKFaveRemoveTagRequest(tagId: Int) : VKRequest<Boolean>("fave.removeTag") {
    init {
        addParam("id", tagId)
    }

    override fun parse(r: JSONObject) = r.getInt("response") == 1
}
