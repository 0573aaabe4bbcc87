/*
 * Reads one user's friendship state from the "response" object of a JSON reply into four fields
 * and carries them through a Parcel. Each field keeps its initial value unless its key is present,
 * so -1 for friendStatus or readState, or an empty requestMessage, means the key was absent or
 * parse never ran. The Parcel constructor reads the fields in the exact order writeToParcel writes
 * them.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.VKApiModel

import org.json.JSONException
import org.json.JSONObject

class VKApiFriendStatusResponse : VKApiModel {
	var userId = 0
	var friendStatus = -1
    var requestMessage = ""
	var readState = -1

    constructor() {}

    @Throws(JSONException::class)
    constructor(from: JSONObject) {
        parse(from)
    }

    constructor(parcel: Parcel) {
        userId = parcel.readInt()
        friendStatus = parcel.readInt()
        // A null string from the parcel falls back to the empty default.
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
    override fun parse(source: JSONObject): VKApiFriendStatusResponse {
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            // Each key is checked with has before the strict getter, so a missing key keeps the
            // default. For example, {"response":{"user_id":5}} gives userId 5, friendStatus -1 and
            // readState -1. A present key whose value can't be read as an int makes getInt throw
            // JSONException.
            if (response.has(FIELD_USER_ID)) {
                userId = response.getInt(FIELD_USER_ID)
            }

            if (response.has(FIELD_FRIEND_STATUS)) {
                friendStatus = response.getInt(FIELD_FRIEND_STATUS)
            }

            if (response.has(FIELD_REQUEST_MESSAGE)) {
                requestMessage = response.getString(FIELD_REQUEST_MESSAGE)
            }

            if (response.has(FIELD_READ_STATE)) {
                readState = response.getInt(FIELD_READ_STATE)
            }
        }
        // Without a response object nothing changes, and the same instance is still returned.
        return this
    }

    companion object {
        @JvmField
		var CREATOR: Parcelable.Creator<VKApiFriendStatusResponse> = object : Parcelable.Creator<VKApiFriendStatusResponse> {
            override fun createFromParcel(source: Parcel): VKApiFriendStatusResponse {
                return VKApiFriendStatusResponse(source)
            }

            override fun newArray(size: Int): Array<VKApiFriendStatusResponse> {
                return Array(size) {
					VKApiFriendStatusResponse()
				}
            }
        }

		const val FIELD_RESPONSE = "response"
		const val FIELD_USER_ID = "user_id"
		const val FIELD_FRIEND_STATUS = "friend_status"
		const val FIELD_REQUEST_MESSAGE = "request_message"
		const val FIELD_READ_STATE = "read_state"
    }
}
