/*
 * Holds the result of a repost call, taken from the reply's "response" object, and passes it
 * through a Parcel. parse fills only the keys that are present, and the Parcel form writes the
 * four values in a fixed order.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONObject

class VKApiRepostResponse : VKApiModel, Parcelable {
    var success: Boolean = false

    var postId: Int = 0

    var repostCount: Int = 0

    var likesCount: Int = 0

    constructor()

    constructor(from: JSONObject) {
        parse(from)
    }

    override fun parse(source: JSONObject): VKApiRepostResponse {
        val response = source.optJSONObject("response")
        if (response != null) {
            if (response.has("success")) {
                // The API sends success as a number; 1 becomes true, while 0 or any other value
                // becomes false.
                this.success = (response.optInt("success") == 1)
            }

            if (response.has("post_id")) {
                this.postId = response.optInt("post_id")
            }

            if (response.has("reposts_count")) {
                this.repostCount = response.optInt("reposts_count")
            }

            if (response.has("likes_count")) {
                this.likesCount = response.optInt("likes_count")
            }
        }
        return this
    }

    /**
     * Reads the fields in the order writeToParcel writes them: a byte, then three ints.
     */
    constructor(parcel: Parcel) {
        success = parcel.readByte() != 0.toByte()
        postId = parcel.readInt()
        repostCount = parcel.readInt()
        likesCount = parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A Boolean goes into the Parcel as one byte, 1 or 0, which the constructor turns back by
        // comparing with zero.
        dest.writeByte((if (success) 1.toByte() else 0.toByte()))
        dest.writeInt(postId)
        dest.writeInt(repostCount)
        dest.writeInt(likesCount)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VKApiRepostResponse> = object : Parcelable.Creator<VKApiRepostResponse> {
            override fun createFromParcel(parcel: Parcel): VKApiRepostResponse {
                return VKApiRepostResponse(parcel)
            }

            override fun newArray(size: Int): Array<VKApiRepostResponse?> {
                // Fills the array with empty instances rather than nulls.
                return Array(size) { VKApiRepostResponse() }
            }
        }
    }
}
