/*
 * Holds a magazine built from a JSON object (id, name, color, cover and a list of int ids) and
 * carries it between Android components as a Parcelable. The JSON constructor fills defaults for
 * absent keys and keeps the raw object in fields. writeToParcel and the Parcel constructor move
 * the five values in one fixed order.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONObject

class Magazine : VKApiModel, Identifiable {
    var magazineId: Int = 0
    var name: String = ""
    var color: String = ""
    var cover: String = ""
    var ids: ArrayList<Int> = ArrayList()

    constructor(json: JSONObject) {
        // Each absent key gets a fixed fallback; color falls back to "#ffffff", unlike its empty
        // property default.
        ids.clear()
        fields = json
        if (json.has("id")) magazineId = json.optInt("id") else magazineId = 0
        if (json.has("name")) name = json.optString("name") else name = ""
        if (json.has("color")) color = json.optString("color") else color = "#ffffff"
        if (json.has("cover")) cover = json.optString("cover") else cover = ""
        // Copies each element of the "ids" array in order, so duplicates are kept.
        if (json.has("ids")) {
            val count = json.optJSONArray("ids").length()
            for (i in 0 until count) {
                ids.add(json.optJSONArray("ids").optInt(i))
            }
        }
    }

    override fun getId(): Int {
        return magazineId
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(`in`: Parcel) {
        ids = ArrayList()
        // Must read in the same order writeToParcel writes: id, name, color, cover, ids. A null string
        // keeps the field's default.
        magazineId = `in`.readInt()
        name = `in`.readString() ?: name
        color = `in`.readString() ?: color
        cover = `in`.readString() ?: cover
        ids = `in`.createIntArray()?.toCollection(ArrayList<Int>()) ?: ids
    }

    /**
     * Only the five values are written, so fields is not carried across the parcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(magazineId)
        dest.writeString(name)
        dest.writeString(color)
        dest.writeString(cover)
        // The list is flattened to an int array, which the Parcel constructor turns back into an
        // ArrayList.
        dest.writeIntArray(ids.toIntArray())
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Magazine> = object : Parcelable.Creator<Magazine> {
            override fun createFromParcel(`in`: Parcel): Magazine {
                return Magazine(`in`)
            }

            override fun newArray(size: Int): Array<Magazine?> {
                return arrayOfNulls(size)
            }
        }
    }
}
