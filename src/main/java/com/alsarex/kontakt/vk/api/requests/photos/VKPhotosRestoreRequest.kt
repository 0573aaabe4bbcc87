/*
 * Builds a photos.restore call for one photo, dropping owner_id when it is 0, and returns the raw
 * JSON reply.
 */
package com.alsarex.kontakt.vk.api.requests.photos

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKPhotosRestoreRequest(ownerId: Int = 0, photoId: Int): VKRequest<JSONObject>("photos.restore") {
    init {
        if(ownerId != 0) addParam("owner_id", ownerId)
        addParam("photo_id", photoId)
    }
    override fun parse(r: JSONObject) = r
}
