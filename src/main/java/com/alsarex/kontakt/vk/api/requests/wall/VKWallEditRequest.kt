/*
 * Builds a wall.edit call for one post from many optional settings and parses success as response
 * == 1. A parameter is added only when its argument is set, Boolean flags are sent as 1 or 0, and
 * two of the flags depend on the sign of ownerId.
 */
package com.alsarex.kontakt.vk.api.requests.wall

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKWallEditRequest(ownerId: Int? = null, postId: Int, friendsOnly: Boolean? = null, message: String? = null, attachments: String? = null, services: String? = null, signed: Boolean? = null, publishDate: Long? = null, lat: Double? = null, longitude: Double? = null, placeId: Int? = null, markAsAds: Boolean? = null, closeComments: Boolean? = null, extraInt2: Int? = null, extraInt3: Int? = null, guid: String? = null) : VKRequest<Boolean>("wall.edit") {

    init {
        // Null and 0 both leave owner_id out; the same ownerId is checked again below for the
        // sign-dependent flags.
        if (ownerId != null && ownerId != 0)
            addParam("owner_id", ownerId)
        addParam("post_id", postId)
        if (friendsOnly != null)
            addParam("friends_only", if (friendsOnly) 1 else 0)
        if (!message.isNullOrEmpty())
            addParam("message", message)
        if (!attachments.isNullOrEmpty())
            addParam("attachments", attachments)
        if (!services.isNullOrEmpty())
            addParam("services", services)
        // A publishDate of 0 is treated like null and left out.
        if (publishDate != null && publishDate != 0L)
            addParam("publish_date", publishDate)
        // Coordinates are sent as their toString text, e.g. 55.75 becomes "55.75".
        if (lat != null)
            addParam("lat", lat.toString())
        if (longitude != null)
            addParam("long", longitude.toString())
        if (placeId != null)
            addParam("place_id", placeId)
        if (closeComments != null)
            addParam("close_comments", if (closeComments) 1 else 0)

        // signed and mark_as_ads are sent only for a negative ownerId; with a null or positive
        // ownerId they are dropped even if set.
        if (ownerId != null && ownerId < 0) {
            if (signed != null)
                addParam("signed", if (signed) 1 else 0)
            if (markAsAds != null)
                addParam("mark_as_ads", if (markAsAds) 1 else 0)
        }
    }

    override fun parse(r: JSONObject): Boolean {
        return r.getInt("response") == 1
    }

}
