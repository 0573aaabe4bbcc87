package com.alsarex.kontakt.vk.api.requests.photos

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

/**
 * @property albumId Album ID.
 * @property groupId Optional Group ID of community photos where album should be deleted.
 */
open class VKPhotosDeleteAlbumRequest(albumId: Int, groupId: Int = 0): VKRequest<JSONObject>("photos.deleteAlbum") {

    init {
        addParam("album_id", albumId)
        // A groupId of 0, the default, omits group_id.
        if (groupId != 0) addParam("group_id", groupId)
    }

    /**
     * Returns the raw response object unchanged.
     */
    override fun parse(r: JSONObject): JSONObject = r
}
