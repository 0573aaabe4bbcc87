package com.alsarex.kontakt.vk.api.requests.photos

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

/**
 * @property albumId Album ID.
 * @property title Optional New album title.
 * @property description Optional New album description.
 * @property ownerId Album owner.
 * @property privacyView Who can view the photo album. Takes one of the values: "all"  all users, "friends"  friends only, "friends_of_friends"  only friends and friends of friends, "nobody"  only the owner.
 * @property privacyComment Who can comment on photos in the photo album. Takes one of the values: "all"  all users, "friends"  friends only, "friends_of_friends"  only friends and friends of friends, "nobody"  only the owner.
 * @property uploadByAdminsOnly Optional 1  only an administrator can add photos to the community photo album.
 * @property commentsDisabled Optional 1  comments on the album are disabled.
 */
open class VKPhotosEditAlbumRequest(ownerId: Int,
                               albumId: Int,
                               title: String,
                               description: String,
                               privacyView: String,
                               privacyComment: String,
                               uploadByAdminsOnly: Boolean?,
                               commentsDisabled: Boolean?): VKRequest<Boolean>("photos.editAlbum") {

    init {
        addParam("album_id", albumId)
        // An empty title or description is omitted rather than sent.
        if (title.isNotEmpty()) addParam("title", title)
        if (description.isNotEmpty()) addParam("description", description)
        // Unlike title, owner_id and both privacy values are always sent, even when 0 or empty.
        addParam("owner_id", ownerId)
        addParam("privacy_view", privacyView)
        addParam("privacy_comment", privacyComment)
        // Null omits upload_by_admins_only; true sends 1, false sends 0.
        uploadByAdminsOnly?.let { addParam("upload_by_admins_only", if (it) 1 else 0) }
        commentsDisabled?.let { addParam("comments_disabled", if (it) 1 else 0) }
    }

    /**
     * True only for response 1; a missing key throws JSONException.
     */
    override fun parse(r: JSONObject) = r.getInt("response") == 1
}
