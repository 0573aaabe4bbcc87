/*
 * Builds a photos.move call that moves one photo of the given owner into the target album; true
 * means response equals 1.
 */
package com.alsarex.kontakt.vk.api.requests.photos

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKPhotosMoveRequest(ownerId: Int, targetAlbumId: Int, photoId: Int): VKRequest<Boolean>("photos.move") {
    init {
        addParam("owner_id", ownerId)
        addParam("target_album_id", targetAlbumId)
        addParam("photo_id", photoId)
    }
    override fun parse(r: JSONObject) = r.getInt("response") == 1
}
