/*
 * Holds the reply to a profile-save request: whether the change was applied and any name-change
 * request that came back. parse reads the "response" object, and the Parcel form stores the flag
 * as a byte followed by the nested NameRequest.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.NameRequest
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONObject

class VKApiSaveProfileInfoResponse : VKApiModel, Parcelable {
    var changed: Boolean = false
    var nameRequest: NameRequest? = null

    companion object {

        const val FIELD_RESPONSE = "response"
        const val FIELD_COUNT = "count"
        const val FIELD_ITEMS = "items"

        const val FIELD_CHANGED = "changed"
        const val FIELD_NAME_REQUEST = "name_request"

        @JvmField
        val CREATOR: Parcelable.Creator<VKApiSaveProfileInfoResponse> = object : Parcelable.Creator<VKApiSaveProfileInfoResponse> {
            override fun createFromParcel(parcel: Parcel): VKApiSaveProfileInfoResponse {
                return VKApiSaveProfileInfoResponse(parcel)
            }

            override fun newArray(size: Int): Array<VKApiSaveProfileInfoResponse?> {
                return arrayOfNulls(size)
            }
        }
    }

    constructor()

    constructor(from: JSONObject) {
        parse(from)
    }

    override fun parse(source: JSONObject): VKApiSaveProfileInfoResponse {
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            if (response.has(FIELD_CHANGED)) {
                // A numeric 1 sets changed to true and 0 sets it to false. Without the key, the
                // earlier value, false by default, stays.
                this.changed = (response.optInt(FIELD_CHANGED) == 1)
            }
            // Read without a has check; a missing or non-object value gives null and leaves
            // nameRequest as it was.
            val nameRequest = response.optJSONObject(FIELD_NAME_REQUEST)
            if (nameRequest != null) {
                this.nameRequest = NameRequest(nameRequest)
            }
        }

        return this
    }

    constructor(parcel: Parcel) : this() {
        // The byte written by writeToParcel is 1 for true; any nonzero byte reads as true.
        changed = parcel.readByte() != 0.toByte()
        nameRequest = parcel.readParcelable(NameRequest::class.java.classLoader)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByte((if (changed) 1.toByte() else 0.toByte()))
        // Writes null when there is no name request, and the constructor reads that back as null.
        dest.writeParcelable(nameRequest, flags)
    }
}
