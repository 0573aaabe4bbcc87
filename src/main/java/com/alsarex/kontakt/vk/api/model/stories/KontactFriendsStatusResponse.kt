/*
 * Holds a user's friend status, request message and read state, filled from a JSON object and
 * carried across parcels. parse overwrites a field only when its key is present, so missing keys
 * keep the defaults of -1, an empty message and user id 0. The Parcel constructor reads the four
 * fields in the same order writeToParcel writes them.
 */
package com.alsarex.kontakt.vk.api.model.stories

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.VKApiModel

import org.json.JSONException
import org.json.JSONObject

class KontactFriendsStatusResponse : VKApiModel {
    var friendStatus: Int = -1
    var requestMessage: String = ""
    var readState: Int = -1
    var userId = 0

    constructor()

    @Throws(JSONException::class)
    constructor(from: JSONObject) {
        parse(from)
    }

    constructor(parcel: Parcel) {
        userId = parcel.readInt()
        friendStatus = parcel.readInt()
        // A null string from the parcel leaves the empty default in place.
        requestMessage = parcel.readString() ?: requestMessage
        readState = parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(userId)
        dest.writeInt(friendStatus)
        dest.writeString(requestMessage)
        dest.writeInt(readState)
    }

    @Throws(JSONException::class)
    override fun parse(response: JSONObject): KontactFriendsStatusResponse {
        if (response.has("user_id"))
            userId = response.getInt("user_id")
        if (response.has("friend_status"))
            friendStatus = response.getInt("friend_status")
        if (response.has("request_message"))
            requestMessage = response.getString("request_message")
        if (response.has("read_state"))
            readState = response.getInt("read_state")

        return this
    }

    companion object {
        const val FIELD_RESPONSE = "response"
        const val FIELD_USER_ID = "user_id"
        const val FIELD_FRIEND_STATUS = "friend_status"
        const val FIELD_REQUEST_MESSAGE = "request_message"
        const val FIELD_READ_STATE = "read_state"

        @JvmField
        val CREATOR: Parcelable.Creator<KontactFriendsStatusResponse> = object : Parcelable.Creator<KontactFriendsStatusResponse> {
            override fun createFromParcel(source: Parcel): KontactFriendsStatusResponse {
                return KontactFriendsStatusResponse(source)
            }

            override fun newArray(size: Int): Array<KontactFriendsStatusResponse> {
                // Each slot gets a new default instance rather than null.
                return Array(size) { KontactFriendsStatusResponse() }
            }
        }
    }
}
