/*
 * Builds a photos.deleteAlbum call and reports success as true only when the reply's response
 * field equals 1.
 */
package com.alsarex.kontakt.vk.api.requests.photos

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKPhotosDeleteAlbum(albumId: Int, groupId: Int?): VKRequest<Boolean>("photos.deleteAlbum") {
    init {
        addParam("album_id", albumId)
        groupId?.let { addParam("group_id", it) }
    }
    override fun parse(r: JSONObject) = r.getInt("response") == 1
}
