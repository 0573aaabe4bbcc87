/*
 * Builds a photos.copy call from owner, photo and optional access key, and returns the raw JSON
 * reply.
 */
package com.alsarex.kontakt.vk.api.requests.photos

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKPhotosCopyRequest(ownerId: Int = 0, photoId: Int, accessKey: String?): VKRequest<JSONObject>("photos.copy") {
    init {
        addParam("owner_id", ownerId)
        addParam("photo_id", photoId)
        // Null or empty keys are omitted.
        accessKey?.takeIf(String::isNotEmpty)?.let { addParam("access_key", it) }
    }
    override fun parse(r: JSONObject) = r
}
