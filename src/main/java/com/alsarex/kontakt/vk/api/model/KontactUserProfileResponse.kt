/*
 * Parses a combined profile reply, whose body sits under a response object, into optional wall,
 * user, friend status, photos and stories parts, each built by its own model. A part is set only
 * when its key is present, so any of the five may stay null after parse, and all stay null if
 * response is missing. Parceling writes the five parts in a fixed order that the Parcel
 * constructor reads back in the same order, so adding or reordering a part means changing both
 * methods.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.vk.api.model.stories.KontactFriendsStatusResponse
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONException
import org.json.JSONObject

class KontactUserProfileResponse: VKApiModel, Parcelable {

    var wall: KontactProfileWallResponse? = null
    var user: User? = null
    var friends_status: KontactFriendsStatusResponse? = null
    var photos: KontactProfilePhotosResponse? = null
    var stories: KontactProfileStoriesResponse? = null

    constructor() : super()
    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(from: JSONObject) : super() {
        parse(from)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(wall, flags)
        dest.writeParcelable(user, flags)
        dest.writeParcelable(friends_status, flags)
        dest.writeParcelable(photos, flags)
        dest.writeParcelable(stories, flags)
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    override fun parse(response: JSONObject): KontactUserProfileResponse {
        val responseJson = response.optJSONObject(FIELD_RESPONSE)

        responseJson?.let {
            // wall, photos and stories are objects handed straight to their models, which read
            // items, profiles and groups directly with no response wrapper.
            val wallJson = responseJson.optJSONObject(FIELD_WALL)

            wallJson?.let {
                wall = KontactProfileWallResponse(wallJson)
            }

            // user and friend_status arrive as arrays; only element 0 is kept, and a missing or
            // empty array leaves the field null.
            val userJson = responseJson.optJSONArray(FIELD_USER)

            if (userJson != null && userJson.length() > 0) {
                user = User(userJson.optJSONObject(0))
            }

            val friendStatusJson = responseJson.optJSONArray(FIELD_FRIEND_STATUS)

            if (friendStatusJson != null && friendStatusJson.length() > 0) {
                friends_status = KontactFriendsStatusResponse(friendStatusJson.optJSONObject(0))
            }

            val photosJson = responseJson.optJSONObject(FIELD_PHOTOS)

            photosJson?.let {
                photos = KontactProfilePhotosResponse(photosJson)
            }

            val storiesJson = responseJson.optJSONObject(FIELD_STORIES)

            storiesJson?.let {
                stories = KontactProfileStoriesResponse(storiesJson)
            }
        }

        return this
    }

    companion object {

        private const val FIELD_RESPONSE = "response"
        private const val FIELD_WALL = "wall"
        private const val FIELD_USER = "user"
        private const val FIELD_FRIEND_STATUS = "friend_status"
        private const val FIELD_PHOTOS = "photos"
        private const val FIELD_STORIES = "stories"

        @JvmField
        val CREATOR: Parcelable.Creator<KontactUserProfileResponse> = object : Parcelable.Creator<KontactUserProfileResponse> {
            override fun createFromParcel(source: Parcel): KontactUserProfileResponse {
                return KontactUserProfileResponse(source)
            }

            override fun newArray(size: Int): Array<KontactUserProfileResponse?> {
                return Array(size) { KontactUserProfileResponse() }
            }
        }
    }

    /**
     * Reads the parts back in writeToParcel's order: wall, user, friends_status, photos, stories;
     * a part written as null comes back null.
     */
    constructor(parcel: Parcel) {
        wall = parcel.readParcelable<KontactProfileWallResponse>(KontactProfileWallResponse::class.java.classLoader)
        user = parcel.readParcelable<User>(User::class.java.classLoader)
        friends_status = parcel.readParcelable<KontactFriendsStatusResponse>(KontactFriendsStatusResponse::class.java.classLoader)
        photos = parcel.readParcelable<KontactProfilePhotosResponse>(KontactProfilePhotosResponse::class.java.classLoader)
        stories = parcel.readParcelable<KontactProfileStoriesResponse>(KontactProfileStoriesResponse::class.java.classLoader)
    }
}
