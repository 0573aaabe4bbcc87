/*
 * Carries a newsfeed reply made of a wall and stories, both parsed from the JSON "response"
 * object, and moves it through Android Parcels. It follows the same pattern as the group profile
 * reply but has no group or photos part. Each part is set only when its JSON object is present,
 * and otherwise it stays null.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONObject

class KontactMainNewsfeedResponse : VKApiModel {
    var wall: KontactProfileWallResponse? = null
    var stories: KontactProfileStoriesResponse? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(wall, flags)
        parcel.writeParcelable(stories, flags)
    }

    constructor() {}
    constructor(from: JSONObject) : super() {
        parse(from)
    }

    /**
     * Parses into this instance and returns it; a part missing from the reply keeps whatever value
     * the field already had.
     */
    override fun parse(source: JSONObject): KontactMainNewsfeedResponse {
        val jsonResponse = source.optJSONObject("response")
        if (jsonResponse != null) {
            val jsonWall = jsonResponse.optJSONObject("wall")
            if (jsonWall != null)
                wall = KontactProfileWallResponse(jsonWall)
            val jsonStories = jsonResponse.optJSONObject("stories")
            if (jsonStories != null) {
                stories = KontactProfileStoriesResponse(jsonStories)
            }
        }
        return this
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<KontactMainNewsfeedResponse?> =
            object : Parcelable.Creator<KontactMainNewsfeedResponse?> {
                override fun createFromParcel(source: Parcel): KontactMainNewsfeedResponse? {
                    return KontactMainNewsfeedResponse(source)
                }

                override fun newArray(size: Int): Array<KontactMainNewsfeedResponse?> {
                    // Each slot gets a fresh empty instance rather than null.
                    return Array<KontactMainNewsfeedResponse?>(size) { KontactMainNewsfeedResponse() }
                }
            }
    }

    /**
     * Reads wall, then stories, matching the order in writeToParcel; either part may come back
     * null.
     */
    constructor(parcel: Parcel) {
        wall = parcel.readParcelable(KontactProfileWallResponse::class.java.classLoader)
        stories = parcel.readParcelable(KontactProfileStoriesResponse::class.java.classLoader)
    }
}
