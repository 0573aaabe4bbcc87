/*
 * Stores the integer ids found in the JSON array under "response" in idsOnline. It round-trips
 * them through a Parcel as a length prefix followed by an int array.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONObject

class VKApiArrayOnlineResponse : VKApiModel {
    var countOnline: Int = 0
    var idsOnline: ArrayList<Int> = ArrayList()

    constructor() {}

    constructor(from: JSONObject) {
        parse(from)
    }

    /**
     * countOnline is set to the length written from idsOnline.size, which is the array size that
     * readIntArray requires.
     */
    constructor(source: Parcel) {
        countOnline = source.readInt()
        val tempIds = IntArray(countOnline)
        source.readIntArray(tempIds)

        idsOnline = ArrayList()
        for (temp in tempIds) {
            idsOnline.add(temp)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the list size rather than countOnline, so the prefix always matches the array that
     * follows.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(idsOnline.size)
        dest.writeIntArray(idsOnline.toIntArray())
    }

    /**
     * Clears the list before reading. count is the last index, so an empty array gives -1 and the
     * guard skips the loop. With two entries, the range 0..1 adds both.
     */
    override fun parse(source: JSONObject): VKApiArrayOnlineResponse {
        idsOnline.clear()
        val responseJSON = source.optJSONArray(FIELD_RESPONSE)
        if (responseJSON != null) {
            val count = responseJSON.length() - 1
            if (count >= 0) {
                for (i in 0..count) {
                    idsOnline.add(responseJSON.optInt(i))
                }
            }
        }

        return this
    }

    companion object {
        const val FIELD_RESPONSE = "response"
        const val FIELD_ONLINE = "online"
        const val FIELD_ONLINE_MOBILE = "online_mobile"

        @JvmField var CREATOR: Parcelable.Creator<VKApiArrayOnlineResponse> = object : Parcelable.Creator<VKApiArrayOnlineResponse> {
            override fun createFromParcel(source: Parcel): VKApiArrayOnlineResponse = VKApiArrayOnlineResponse(source)
            // newArray fills every slot with a new empty instance instead of leaving it null.
            override fun newArray(size: Int): Array<VKApiArrayOnlineResponse?> = Array(size, {VKApiArrayOnlineResponse()})
        }
    }
}
