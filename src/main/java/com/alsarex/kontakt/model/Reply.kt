/*
 * Holds one reply (an id, a date as a long and optional text) that can be filled from a JSON
 * object or carried across a Parcel. writeToParcel and the Parcel constructor must keep the same
 * order of int, long, string. CREATOR is what Android uses to rebuild instances from a Parcel.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel

import org.json.JSONObject

class Reply : VKApiModel, Identifiable, Parcelable {
    var replyId: Int = 0
    var date: Long = 0
    var text: String? = null

    /**
     * The identifier reported through Identifiable is replyId, so it stays 0 until JSON or a
     * Parcel sets it.
     */
    override fun getId(): Int {
        return this.replyId
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.replyId)
        dest.writeLong(this.date)
        dest.writeString(this.text)
    }

    constructor()

    constructor(`in`: Parcel) {
        this.replyId = `in`.readInt()
        this.date = `in`.readLong()
        this.text = `in`.readString()
    }

    /**
     * Each key is read only when present, so missing keys leave the defaults of 0, 0 and null.
     */
    constructor(`object`: JSONObject) : this() {
        if (`object`.has(FIELD_ID)) this.replyId = `object`.optInt(FIELD_ID)
        if (`object`.has(FIELD_DATE)) this.date = `object`.optLong(FIELD_DATE)
        if (`object`.has(FIELD_TEXT)) this.text = `object`.optString(FIELD_TEXT)
    }

    companion object {
        const val FIELD_ID = "id"
        const val FIELD_DATE = "date"
        const val FIELD_TEXT = "text"

        @JvmField
        val CREATOR: Parcelable.Creator<Reply> = object : Parcelable.Creator<Reply> {
            override fun createFromParcel(`in`: Parcel): Reply {
                return Reply(`in`)
            }

            override fun newArray(size: Int): Array<Reply?> {
                return arrayOfNulls(size)
            }
        }
    }
}
