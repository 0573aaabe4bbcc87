package com.alsarex.kontakt.vk.api.requests.photos

import com.alsarex.kontakt.vk.api.model.photos.VKApiPhotosCreateAlbumResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

/**
 * @param groupId optional Group id.
 * @param title Required Album title.
 * @param description Optional Album descriptions.
 * @param privacyView Optional Who can view the photo album. Takes one of the values: "all"  all users, "friends"  friends only, "friends_of_friends"  friends and friends of friends, "nobody"  only the owner.
 * @param privacyComment Optional Who can comment on photos in the photo album. Takes one of the values: "all"  all users, "friends"  friends only, "friends_of_friends"  friends and friends of friends, "nobody"  only the owner.
 * @param uploadByAdminsOnly Optional 1  only users with editing rights to the community can upload photos, 0  all users can upload. This parameter is used for community photo albums only.
 * @param commentsDisabled Optional 1  comments on the album are disabled.
 */
open class VKPhotosCreateAlbum(
        title: String,
        groupId: Int?,
        description: String,
        privacyView: String,
        privacyComment: String,
        uploadByAdminsOnly: Boolean?,
        commentsDisabled: Boolean?
): VKRequest<VKApiPhotosCreateAlbumResponse>("photos.createAlbum") {

    init {
        // A null groupId omits group_id.
        groupId?.let { addParam("group_id", it) }
        addParam("title", title)
        // An empty description is omitted. Title, privacy_view and privacy_comment are always
        // sent, even when empty.
        if (description.isNotEmpty()) addParam("description", description)
        addParam("privacy_view", privacyView)
        addParam("privacy_comment", privacyComment)
        // Null leaves upload_by_admins_only out; true sends 1, false sends 0.
        uploadByAdminsOnly?.let { addParam("upload_by_admins_only", if (it) 1 else 0) }
        commentsDisabled?.let { addParam("comments_disabled", if (it) 1 else 0) }
    }

    /**
     * Wraps the whole response object; parsing rules live in VKApiPhotosCreateAlbumResponse.
     */
    override fun parse(r: JSONObject): VKApiPhotosCreateAlbumResponse = VKApiPhotosCreateAlbumResponse(r)
}
