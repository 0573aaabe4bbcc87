/*
 * Collects a group profile reply made of a wall, the group itself, photos and stories, each parsed
 * from its own part of the JSON "response" object, and carries it through Android Parcels. parse
 * sets only the parts that are present, and absent parts stay null, so callers must null-check
 * each field. Parcel writes and reads follow the same order: wall, group, photos, stories.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.Group
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONObject

class KontactGroupProfileResponse : VKApiModel {
    var wall: KontactProfileWallResponse? = null
    var group: Group? = null
    var photos: KontactProfilePhotosResponse? = null
    var stories: KontactProfileStoriesResponse? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(wall, flags)
        parcel.writeParcelable(group, flags)
        parcel.writeParcelable(photos, flags)
        parcel.writeParcelable(stories, flags)
    }

    constructor() {}
    /**
     * parse fills the fields of this instance in place and returns this.
     */
    constructor(from: JSONObject) : super() {
        parse(from)
    }

    override fun parse(source: JSONObject): KontactGroupProfileResponse {
        // Without a "response" object nothing is set and all four fields remain null.
        val jsonResponse = source.optJSONObject("response")
        if (jsonResponse != null) {
            val jsonWall = jsonResponse.optJSONObject("wall")
            if (jsonWall != null)
                wall = KontactProfileWallResponse(jsonWall)
            val array = jsonResponse.optJSONArray("group")
            // The group arrives as an array; only its first element is kept, and an empty array
            // leaves group null.
            if (array != null && array.length() > 0) {
                group = Group(array.optJSONObject(0))
            }
            val jsonPhotos = jsonResponse.optJSONObject("photos")
            if (jsonPhotos != null) {
                // The "photos" object itself is passed on, and its "items" and "count" keys are
                // read directly from it.
                photos = KontactProfilePhotosResponse(jsonPhotos)
            }
            val jsonStories = jsonResponse.optJSONObject("stories")
            if (jsonStories != null) {
                stories = KontactProfileStoriesResponse(jsonStories)
            }
        }
        return this
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<KontactGroupProfileResponse?> =
            object : Parcelable.Creator<KontactGroupProfileResponse?> {
                override fun createFromParcel(source: Parcel): KontactGroupProfileResponse? {
                    return KontactGroupProfileResponse(source)
                }

                override fun newArray(size: Int): Array<KontactGroupProfileResponse?> {
                    // Each slot gets a fresh empty instance rather than null.
                    return Array<KontactGroupProfileResponse?>(size) { KontactGroupProfileResponse() }
                }
            }
    }

    /**
     * Each field is read with its own class's loader, in the order writeToParcel wrote them;
     * changing one order without the other misreads the parcel.
     */
    constructor(parcel: Parcel) {
        wall = parcel.readParcelable(KontactProfileWallResponse::class.java.classLoader)
        group = parcel.readParcelable(Group::class.java.classLoader)
        photos = parcel.readParcelable(KontactProfilePhotosResponse::class.java.classLoader)
        stories = parcel.readParcelable(KontactProfileStoriesResponse::class.java.classLoader)
    }
}
