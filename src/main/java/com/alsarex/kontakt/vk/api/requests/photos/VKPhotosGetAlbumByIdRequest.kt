/*
 * Asks photos.getAlbums for a single album by passing its one id as album_ids, and wraps the reply
 * in VKApiGetAlbumResponse.
 */
package com.alsarex.kontakt.vk.api.requests.photos

import com.alsarex.kontakt.vk.api.model.VKApiGetAlbumResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKPhotosGetAlbumByIdRequest(ownerId: Int, albumId: Int): VKRequest<VKApiGetAlbumResponse>("photos.getAlbums") {
    init {
        addParam("owner_id", ownerId)
        addParam("album_ids", albumId)
    }
    override fun parse(r: JSONObject) = VKApiGetAlbumResponse(r)
}
