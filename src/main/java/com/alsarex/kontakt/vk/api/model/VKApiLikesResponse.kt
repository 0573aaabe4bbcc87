/*
 * Reads two integers, likes and count, from a JSON "response" object and carries them through a
 * Parcel in that order.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.VKApiModel

import org.json.JSONObject

class VKApiLikesResponse : VKApiModel {
    var likes: Int = 0
    var count = 0

    constructor()

    constructor(`in`: Parcel) {
        // The order must match writeToParcel: likes first, then count.
        likes = `in`.readInt()
        count = `in`.readInt()
    }

    constructor(from: JSONObject) : super() {
        parse(from)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(likes)
        dest.writeInt(count)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun parse(source: JSONObject): VKApiLikesResponse {
        val response = source.optJSONObject("response")
        if (response != null) {
            // Each key is optional, and an absent key leaves its field unchanged; a present but
            // non-numeric value becomes 0 through optInt.
            if (response.has("likes"))
                likes = response.optInt("likes")
            if (response.has("count"))
                count = response.optInt("count")
        }

        return this
    }

    companion object {

        @JvmField
        var CREATOR: Parcelable.Creator<VKApiLikesResponse> = object : Parcelable.Creator<VKApiLikesResponse> {
            override fun createFromParcel(`in`: Parcel): VKApiLikesResponse {
                return VKApiLikesResponse(`in`)
            }

            override fun newArray(size: Int): Array<VKApiLikesResponse> {
                return Array(size) { VKApiLikesResponse() }
            }
        }
    }
}
