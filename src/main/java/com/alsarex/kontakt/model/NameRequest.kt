/*
 * Holds a name request's id, status, names and repeat date, read once from API JSON in a
 * constructor and carried across Android components as a Parcelable. The JSON keys are constants
 * in the companion object. CREATOR rebuilds instances through the Parcel constructor, which must
 * read fields in the order writeToParcel writes them.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONObject

/**
 * Wrapper around name requests
 */
class NameRequest : VKApiModel, Identifiable {
    var status: String = ""
    var firstName: String = ""
    var lastName: String = ""

    /**
     * Unique identifier of the request
     */
    var requestId: Int = 0

    var repeatDate: Long = 0

    /**
     * The request id doubles as the Identifiable id.
     */
    override fun getId(): Int = requestId

    constructor()

    /**
     * Reads requestId, status, firstName, lastName and repeatDate in that order, turning null
     * strings into empty ones.
     */
    constructor(source: Parcel) {
        requestId = source.readInt()
        status = source.readString() ?: ""
        firstName = source.readString() ?: ""
        lastName = source.readString() ?: ""
        repeatDate = source.readLong()
    }

    /**
     * Only keys present in the JSON overwrite the defaults, so a missing repeat_date leaves
     * repeatDate at 0.
     */
    constructor(from: JSONObject) {
        if (from.has(FIELD_ID)) {
            requestId = from.optInt(FIELD_ID)
        }
        if (from.has(FIELD_STATUS)) {
            status = from.optString(FIELD_STATUS)
        }
        if (from.has(FIELD_FIRST_NAME)) {
            firstName = from.optString(FIELD_FIRST_NAME)
        }
        if (from.has(FIELD_LAST_NAME)) {
            lastName = from.optString(FIELD_LAST_NAME)
        }
        if (from.has(FIELD_REPEAT_DATE)) {
            repeatDate = from.optLong(FIELD_REPEAT_DATE)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Any change to this order needs the same change in the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(requestId)
        dest.writeString(status)
        dest.writeString(firstName)
        dest.writeString(lastName)
        dest.writeLong(repeatDate)
    }

    companion object {
        const val FIELD_ID = "id"
        const val FIELD_STATUS = "status"
        const val FIELD_FIRST_NAME = "first_name"
        const val FIELD_LAST_NAME = "last_name"
        const val FIELD_REPEAT_DATE = "repeat_date"

        @JvmField var CREATOR: Parcelable.Creator<NameRequest> = object : Parcelable.Creator<NameRequest> {
            override fun createFromParcel(source: Parcel): NameRequest {
                return NameRequest(source)
            }

            override fun newArray(size: Int): Array<NameRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
