/*
 * Keeps a flat list of integer ids read from the JSON array under "response". It passes them
 * through a Parcel as a length prefix followed by an int array.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONObject

class VKApiArrayIdsResponse : VKApiModel {
    var count: Int = 0
    var ids: ArrayList<Int> = ArrayList()


    constructor()

    constructor(from: JSONObject) {
        parse(from)
    }

    /**
     * The first int is the length that writeToParcel took from ids.size, so the IntArray has
     * exactly the size that readIntArray expects. Afterwards count equals ids.size.
     */
    constructor(source: Parcel) {
        count = source.readInt()
        val tempIds = IntArray(count)
        source.readIntArray(tempIds)

        ids = ArrayList()
        for (temp in tempIds) {
            ids.add(temp)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(ids.size)
        dest.writeIntArray(ids.toIntArray())
    }

    /**
     * Clears ids first, so parsing again replaces the list instead of appending to it; a missing
     * or non-array response leaves ids empty. For an array of three values, count is 2 and the
     * inclusive range 0..2 reads all three. optInt turns entries that are not numbers into 0.
     */
    override fun parse(source: JSONObject): VKApiArrayIdsResponse {
        ids.clear()
        val uidsJSON = source.optJSONArray(FIELD_RESPONSE)
        if (uidsJSON != null) {
            val count = uidsJSON.length() - 1
            if (count >= 0) {
                for (i in 0..count) {
                    ids.add(uidsJSON.optInt(i))
                }
            }
        }

        return this
    }

    companion object {
        const val FIELD_RESPONSE = "response"

        @JvmField val CREATOR: Parcelable.Creator<VKApiArrayIdsResponse> = object : Parcelable.Creator<VKApiArrayIdsResponse> {
            override fun createFromParcel(source: Parcel): VKApiArrayIdsResponse = VKApiArrayIdsResponse(source)
            override fun newArray(size: Int): Array<VKApiArrayIdsResponse?> = Array(size, {VKApiArrayIdsResponse()})
        }
    }
}
