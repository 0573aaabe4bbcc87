/*
 * Reads the result of a vote or delete call from the response object: an integer res and, when
 * present, an updated Poll. Both fields are parceled and read back in the same order.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.Poll
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONObject

class KontactVoteOrDeleteResponse: VKApiModel, Parcelable {

    /**
     * Remains 0 when response or its res key is missing.
     */
    var res: Int = 0
    var poll: Poll? = null

    constructor() : super()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(res)
        dest.writeParcelable(poll, flags)
    }

    constructor(from: JSONObject) : super() {
        parse(from)
    }

    override fun parse(source: JSONObject): KontactVoteOrDeleteResponse {
        val responseJson = source.optJSONObject(FIELD_RESPONSE)

        responseJson?.let {
            if (responseJson.has(FIELD_RES)) {
                res = responseJson.optInt(FIELD_RES)
            }

            val pollJson = responseJson.optJSONObject(FIELD_POLL)

            // Without a poll object, poll stays null, and that null is what gets parceled.
            if (pollJson != null) {
                poll = Poll(pollJson)
            }
        }

        return this
    }

    companion object {
        const val FIELD_RESPONSE = "response"
        const val FIELD_RES = "res"
        const val FIELD_POLL = "poll"

        @JvmField
        val CREATOR: Parcelable.Creator<KontactVoteOrDeleteResponse> = object : Parcelable.Creator<KontactVoteOrDeleteResponse> {
            override fun createFromParcel(source: Parcel): KontactVoteOrDeleteResponse {
                return KontactVoteOrDeleteResponse(source)
            }

            override fun newArray(size: Int): Array<KontactVoteOrDeleteResponse?> {
                return Array(size) { KontactVoteOrDeleteResponse() }
            }
        }
    }

    /**
     * Reads res then poll, mirroring writeToParcel; a null poll written there reads back as null.
     */
    constructor(parcel: Parcel) {
        res = parcel.readInt()
        poll = parcel.readParcelable<Poll>(Poll::class.java.classLoader)
    }
}
