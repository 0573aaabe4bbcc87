/*
 * Builds a wall.post call from optional settings and returns the post_id read from the response
 * object. Each parameter is added only when its argument is non-null, with Booleans sent as 1 or 0
 * and extra checks for zero, empty strings or the sign of ownerId.
 */
package com.alsarex.kontakt.vk.api.requests.wall

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKWallPostRequest(ownerId: Int? = null, friendsOnly: Boolean? = null, fromGroup: Boolean? = null, message: String? = null, attachments: String? = null, services: String? = null, signed: Boolean? = null, publishDate: Long? = null, lat: Double? = null, longitude: Double? = null, placeId: Int? = null, postId: Int? = null, guid: String? = null, markAsAds: Boolean? = null, closeComments: Boolean? = null) : VKRequest<Int>("wall.post") {

    init {
        // Null and 0 both leave owner_id out.
        if (ownerId != null && ownerId != 0)
            addParam("owner_id", ownerId)
        if (friendsOnly != null)
            addParam("friends_only", if (friendsOnly) 1 else 0)
        if (!message.isNullOrEmpty())
            addParam("message", message)
        if (!attachments.isNullOrEmpty())
            addParam("attachments", attachments)
        if (!services.isNullOrEmpty())
            addParam("services", services)
        // A publishDate of 0 counts as unset, just like null.
        if (publishDate != null && publishDate != 0L)
            addParam("publish_date", publishDate)
        if (lat != null)
            addParam("lat", lat.toString())
        if (longitude != null)
            addParam("long", longitude.toString())
        if (placeId != null)
            addParam("place_id", placeId)
        if (postId != null)
            addParam("post_id", postId)
        // Unlike message and attachments, guid is sent even when empty, since only null is
        // checked.
        if (guid != null)
            addParam("guid", guid)
        if (closeComments != null)
            addParam("close_comments", if (closeComments) 1 else 0)

        // from_group, signed and mark_as_ads are sent only when ownerId is negative and fromGroup
        // is non-null; otherwise all three are dropped, so setting signed alone never reaches the
        // request.
        if (ownerId != null && ownerId < 0) {
            if (fromGroup != null) {
                addParam("from_group", if (fromGroup) 1 else 0)
                if (signed != null)
                    addParam("signed", if (signed) 1 else 0)
                if (markAsAds != null)
                    addParam("mark_as_ads", if (markAsAds) 1 else 0)
            }
        }
    }

    /**
     * Reads response.post_id; if response is not an object or post_id is missing, getJSONObject or
     * getInt throws a JSONException.
     */
    override fun parse(r: JSONObject) = r.getJSONObject("response").getInt("post_id")

}
