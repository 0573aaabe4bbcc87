/*
 * Adds a wall post to favourites by owner id and item id and returns true only when response
 * equals 1. The four optional strings are sent only when they are not blank.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKFaveAddPostRequest(
        ownerId: Int,
        itemId: Int,
        accessKey: String = "",
        ref: String = "",
        trackCode: String = "",
        source: String = ""
) : VKRequest<Boolean>("fave.addPost") {

    init {
        addParam("owner_id", ownerId)
        addParam("id", itemId)
        // isBlank treats whitespace-only text as absent, so " " is dropped just like the empty
        // default. The same rule applies to ref, track_code and source below.
        if (!accessKey.isBlank()) {
            addParam("access_key", accessKey)
        }

        if (!ref.isBlank()) {
            addParam("ref", ref)
        }

        if (!trackCode.isBlank()) {
            addParam("track_code", trackCode)
        }

        if (!source.isBlank()) {
            addParam("source", source)
        }
    }

    override fun parse(r: JSONObject): Boolean {
        return r.getInt("response") == 1
    }

}
