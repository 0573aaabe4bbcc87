/*
 * Creates a favourites tag with a name at either end of the tag list. It returns the tag the
 * server sends back, parsed by FavouriteTag.parse.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.alsarex.kontakt.model.FavouriteTag
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKFaveAddTagRequest(
        name: String,
        position: String
) : VKRequest<FavouriteTag>("fave.addTag") {

    companion object {
        const val POSITION_BACK = "back"
        const val POSITION_FRONT = "front"
    }

    init {
        // Only the two constants pass this check. Any other value, such as "Front" or "", throws
        // IllegalArgumentException before any parameter is added.
        require(listOf(POSITION_BACK, POSITION_FRONT).contains(position))
        addParam("name", name)
        addParam("position", position)
    }

    override fun parse(r: JSONObject): FavouriteTag {
        // getJSONObject throws if response is missing or is not an object.
        val jo = r.getJSONObject("response")
        return FavouriteTag.parse(jo)
    }

}
