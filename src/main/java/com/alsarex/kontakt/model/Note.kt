/*
 * Extends the SDK note model with subtitle and ownerPhoto strings and adds them to both JSON
 * parsing and parceling. Each path runs the base class first. parse calls the superclass parse
 * before reading the two keys. writeToParcel appends the two strings after the base fields, and
 * the Parcel constructor reads them back after super(parcel).
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.VKApiNote
import org.json.JSONObject

class Note : VKApiNote {

    /**
     * Subtitle for the note
     */
    var subtitle: String = ""

    var ownerPhoto: String = ""

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(subtitle)
        dest.writeString(ownerPhoto)
    }

    /**
     * Unlike the optional reads in the other models, getString throws JSONException if owner_photo
     * or subtitle is missing. A null json returns this unchanged.
     */
    override fun parse(json: JSONObject?): Note {
        if (json == null) {
            return this
        }
        super.parse(json)
        ownerPhoto = json.getString("owner_photo")
        subtitle = json.getString("subtitle")
        return this
    }

    constructor(jsonObject: JSONObject) : super(jsonObject) {
        parse(jsonObject)
    }

    constructor(parcel: Parcel) : super(parcel) {
        readFromParcel(parcel)
    }

    // Reads the fields in the order writeToParcel wrote them
    private fun readFromParcel(parcel: Parcel) {
        with (parcel) {
            subtitle = readString() ?: ""
            ownerPhoto = readString() ?: ""
        }
    }

    constructor() : super()

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Note> = object : Parcelable.Creator<Note> {
            override fun createFromParcel(source: Parcel): Note = Note(source)
            override fun newArray(size: Int): Array<Note> = Array(size) { Note() }
        }
    }
}
