/*
 * Builds an execute call that, using the group's negative owner id, reads one photo from all its
 * photos plus every album, including system albums with covers and sizes. The result is parsed
 * into VKApiAllAlbumsGroupResponse.
 */
package com.alsarex.kontakt.vk.api.requests.execute

import com.alsarex.kontakt.vk.api.model.VKApiAllAlbumsGroupResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKExecutePhotosAllGroupsAlbumsRequest(groupId: Int) : VKRequest<VKApiAllAlbumsGroupResponse>("execute") {
    override fun parse(r: JSONObject): VKApiAllAlbumsGroupResponse {
        return VKApiAllAlbumsGroupResponse(r)
    }

    init {
        // The script returns an empty object unless getAll gave at least one photo, so a group
        // with no photos yields {} even if it has albums.
        addParam("code", "var allPhotos = API.photos.getAll({\"count\" : 1, \"owner_id\" : -$groupId});" +
                "var albums = API.photos.getAlbums({\"need_system\" : 1,\"need_covers\" : 1," +
                "\"photo_sizes\":1,\"owner_id\" : -$groupId});" +
                "var allImagesFirst = null;" +
                "if (allPhotos){" +
                "if (allPhotos.count > 0){" +
                "allImagesFirst = allPhotos.items[0];" +
                "}" +
                "}" +
                "if (allImagesFirst){ return {\"all_photos\" : allPhotos, \"albums\" : albums};}else {return {};}")
    }
}
