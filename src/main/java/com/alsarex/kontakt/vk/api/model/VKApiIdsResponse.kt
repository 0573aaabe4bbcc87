/*
 * Splits a reply object whose keys are numeric ids into ids marked successful and ids marked
 * failed.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONException
import org.json.JSONObject

class VKApiIdsResponse: VKApiModel, android.os.Parcelable {
    var successIds: ArrayList<Int> = ArrayList()
    var errorIds: ArrayList<Int> = ArrayList()

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VKApiIdsResponse> {
            override fun newArray(size: Int): Array<VKApiIdsResponse?> {
                return Array(size) { VKApiIdsResponse() }
            }

            override fun createFromParcel(source: Parcel): VKApiIdsResponse {
                return VKApiIdsResponse(source)
            }

        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) { }

    /**
     * Each key becomes an Int id. A value of exactly 1 puts it in successIds, and anything else,
     * including a non-numeric value that optInt reads as 0, puts it in errorIds. For example
     * {"response":{"5":1,"7":0}} yields successIds [5] and errorIds [7].
     */
    override fun parse(source: JSONObject): VKApiIdsResponse {
        val jresponse = source.optJSONObject("response")
        if (jresponse != null) {
            val fields = jresponse.keys()
            while (fields.hasNext()) {
                val field = fields.next()
                try {
                    if (jresponse.optInt(field) == 1)
                        successIds.add(field.toInt())
                    else
                        errorIds.add(field.toInt())
                } catch (e: JSONException) {
                    // A JSONException is logged and only that key is skipped, so the remaining
                    // keys are still sorted into the two lists.
                    Log.e("VKApiIdsResponse", e.message ?: e.toString())
                }
            }
        }
        return this
    }

    constructor(from: JSONObject) {
        parse(from)
    }

    constructor() { }

    constructor(`in`: Parcel) { }

}
