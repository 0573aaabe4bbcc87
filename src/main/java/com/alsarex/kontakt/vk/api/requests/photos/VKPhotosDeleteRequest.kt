/*
 * Builds a photos.delete call for one photo; owner_id 0 is left out, and success means response
 * equals 1.
 */
package com.alsarex.kontakt.vk.api.requests.photos

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKPhotosDeleteRequest(ownerId: Int = 0, photoId: Int): VKRequest<Boolean>("photos.delete") {
    init {
        if(ownerId != 0) addParam("owner_id", ownerId)
        addParam("photo_id", photoId)
    }
    override fun parse(r: JSONObject) = r.getInt("response") == 1
}
