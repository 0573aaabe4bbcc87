/*
 * Builds a photos.getById call from photo identifier strings and wraps the reply in
 * VKApiPhotoArrayResponse.
 */
package com.alsarex.kontakt.vk.api.requests.photos

import com.alsarex.kontakt.vk.api.model.VKApiPhotoArrayResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKPhotosGetByIdRequest(
        photos: List<String?> = listOf(),
        extended: Boolean = true,
        photoSizes: Boolean = true
): VKRequest<VKApiPhotoArrayResponse>("photos.getById") {
    init {
        // Ids are comma-joined, so listOf("a", "b") sends "a,b"; an empty list sends no photos
        // key.
        if(photos.isNotEmpty()) addParam("photos", photos.joinToString(","))
        addParam("extended", if(extended) 1 else 0)
        addParam("photo_sizes", if(photoSizes) 1 else 0)
    }
    override fun parse(r: JSONObject) = VKApiPhotoArrayResponse(r)
}
