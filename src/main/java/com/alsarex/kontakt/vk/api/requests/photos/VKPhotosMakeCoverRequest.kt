package com.alsarex.kontakt.vk.api.requests.photos

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

/**
 * @property ownerId ID of the user or community that owns the photo. Use a negative value to designate a community ID.
 * @property photoId photo ID.
 * @property albumId album ID.
 */
class VKPhotosMakeCoverRequest(ownerId: Int,
                               photoId: Int,
                               albumId: Int): VKRequest<Boolean>("photos.makeCover") {

    init {
        // All three ids are always sent, owner_id even when 0.
        addParam("owner_id", ownerId)
        addParam("photo_id", photoId)
        addParam("album_id", albumId)
    }

    /**
     * True only for response 1; a missing key throws JSONException.
     */
    override fun parse(r: JSONObject) = r.getInt("response") == 1
}
