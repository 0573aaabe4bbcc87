/*
 * Holds a user's online flag and last-seen time read from a JSON "response" object. The same two
 * values travel through a Parcel, first as a byte and then as a long, and the Parcel constructor
 * reads them back in that order.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.VKApiModel

import org.json.JSONObject

class VKApiLastActivityResponse : VKApiModel {
    var online: Boolean = false
    var time: Long = 0

    constructor()

    constructor(`in`: Parcel) {
        // Only the byte 1 is read back as true, matching the 1 or 0 written by writeToParcel.
        online = `in`.readByte().toInt() == 1
        time = `in`.readLong()
    }

    constructor(from: JSONObject) : super() {
        parse(from)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByte((if (online) 1 else 0).toByte())
        dest.writeLong(time)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun parse(source: JSONObject): VKApiLastActivityResponse {
        val response = source.optJSONObject("response")
        if (response != null) {
            if (response.has("online"))
                // "online" is read as an int and only 1 counts as true, so 0 or 2 both give false;
                // a missing key leaves the field unchanged.
                online = response.optInt("online") == 1
            if (response.has("time"))
                time = response.optLong("time")
        }

        return this
    }

    companion object {

        @JvmField
        var CREATOR: Parcelable.Creator<VKApiLastActivityResponse> = object : Parcelable.Creator<VKApiLastActivityResponse> {
            override fun createFromParcel(`in`: Parcel): VKApiLastActivityResponse {
                return VKApiLastActivityResponse(`in`)
            }

            override fun newArray(size: Int): Array<VKApiLastActivityResponse> {
                return Array(size) { VKApiLastActivityResponse() }
            }
        }
    }
}
