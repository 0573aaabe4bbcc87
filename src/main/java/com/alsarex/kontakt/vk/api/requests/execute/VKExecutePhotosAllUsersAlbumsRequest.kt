/*
 * Builds an execute call that returns a user's photo albums and the user record fetched with
 * name_case "ins". It can also run a one-photo probe of all the user's photos. The result is
 * parsed into VKApiAllAlbumsUserResponse. The three flags become 0/1 script arguments through
 * toIntValue.
 */
package com.alsarex.kontakt.vk.api.requests.execute

import com.alsarex.kontakt.vk.api.model.VKApiAllAlbumsUserResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKExecutePhotosAllUsersAlbumsRequest(userId: Int, withAllPhotos: Boolean = true, needCovers: Boolean = true,
                                           photoSize: Boolean = true) :
        VKRequest<VKApiAllAlbumsUserResponse>("execute") {
    override fun parse(r: JSONObject): VKApiAllAlbumsUserResponse {
        return VKApiAllAlbumsUserResponse(r)
    }

    init {
        // When withAllPhotos is false, allPhotos is set to null and getAlbums is also asked for no
        // system albums, so both switch together. all_photos is returned only if getAll found at
        // least one photo. If the albums result is falsy in the script, the whole result is {}.
        addParam("code", "var allPhotos = ${if (withAllPhotos) "API.photos.getAll({\"count\" : 1, \"owner_id\" : $userId});" else "null"}" +
                ";var albums = API.photos.getAlbums({\"need_system\" : ${withAllPhotos.toIntValue()}," +
                "\"need_covers\" : ${needCovers.toIntValue()},\"photo_sizes\": ${photoSize.toIntValue()},\"owner_id\" : $userId});" +
                "var user_ins = API.users.get({\"user_ids\" : $userId, \"name_case\" :\"ins\"});" +
                "var allImagesFirst = null;" +
                "if (allPhotos){" +
                " if (allPhotos.count > 0){" +
                " allImagesFirst = allPhotos.items[0];" +
                " }" +
                " }" +
                "if (albums) {" +
                "if (allImagesFirst) {" +
                "return {\"all_photos\" : allPhotos," +
                "\"albums\" : albums," +
                "\"user_ins\" : user_ins};" +
                "} else {" +
                "return {\"albums\" : albums," +
                "\"user_ins\" : user_ins};" +
                "}" +
                "} else {" +
                "return {};" +
                "}")
    }

    private fun Boolean.toIntValue() = if (this) 1 else 0
}
