/*
 * Holds one session record: an id, a user id that defaults to -1, entry and exit times as longs,
 * and an optional payload string. The record moves through a Parcel in the fixed order int, int,
 * long, long, string.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

class Session : Parcelable {
    var uniqueId: Int = 0
    var myId: Int = -1
    var entranceTime: Long = 0
    var exitTime: Long = 0
    var payload: String? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.uniqueId)
        dest.writeInt(this.myId)
        dest.writeLong(this.entranceTime)
        dest.writeLong(this.exitTime)
        dest.writeString(this.payload)
    }

    constructor()

    constructor(`in`: Parcel) {
        this.uniqueId = `in`.readInt()
        this.myId = `in`.readInt()
        this.entranceTime = `in`.readLong()
        this.exitTime = `in`.readLong()
        this.payload = `in`.readString()
    }

    constructor(`object`: JSONObject) : this() {

    }

    companion object {

        @JvmField
        var CREATOR: Parcelable.Creator<Session> = object : Parcelable.Creator<Session> {
            override fun createFromParcel(source: Parcel): Session {
                return Session(source)
            }

            // The array comes back filled with default Session objects rather than nulls, so for
            // size 3 the caller gets three instances whose myId is -1.
            override fun newArray(size: Int): Array<Session> {
                return Array(size) { Session() }
            }
        }
    }
}
