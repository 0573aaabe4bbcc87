/*
 * Holds the result of creating a photo album, filled either from a JSON reply or from a Parcel.
 * parse reads keys from the nested "response" object and copies only the keys that are present, so
 * missing keys keep their defaults. writeToParcel and the Parcel constructor must use the same
 * field order and types. CREATOR rebuilds instances through that Parcel constructor.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONObject

class VKApiCreateAlbumResponse : VKApiModel, Parcelable {

    var title = ""
    var description = ""
    var privacy_view = ""
    var privacy_comment = ""
    /**
     * Both flags start as true and stay true unless the JSON or the Parcel supplies a value.
     */
    var upload_by_admins_only = true
    var comments_disabled = true
    var id: Int = 0
    var thumb_id: Int = 0
    var owner_id: Int = 0
    var created: Long = 0L
    var updated: Long = 0L
    var size: Int = 0
    var can_upload: Boolean = false

    constructor()

    /**
     * The JSON must wrap the album in a "response" key. For example,
     * {"response":{"id":5,"title":"A"}} gives id 5 and title "A" and leaves every other field at
     * its default. A bare album object without the wrapper leaves all fields at their defaults.
     */
    constructor(from: JSONObject) {
        parse(from)
    }

    /**
     * Reads in exactly the order that writeToParcel writes: three ints, two strings, two longs,
     * one int, two strings and three bytes. Because this() runs first, a null string falls back to
     * the empty default.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        thumb_id = parcel.readInt()
        owner_id = parcel.readInt()
        title = parcel.readString() ?: title
        description = parcel.readString() ?: description
        created = parcel.readLong()
        updated = parcel.readLong()
        size = parcel.readInt()
        privacy_view = parcel.readString() ?: privacy_view
        privacy_comment = parcel.readString() ?: privacy_comment
        // Booleans are stored as one byte each: 1 for true, 0 for false, and any nonzero byte
        // reads as true.
        upload_by_admins_only = parcel.readByte() != 0.toByte()
        comments_disabled = parcel.readByte() != 0.toByte()
        can_upload = parcel.readByte() != 0.toByte()
    }

    override fun parse(source: JSONObject): VKApiCreateAlbumResponse {
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            // The has check keeps the earlier value when a key is absent. A key that is present
            // but not numeric still makes optInt return 0.
            if (response.has(FIELD_ID)) id = response.optInt(FIELD_ID)
            if (response.has(FIELD_THUMB_ID)) thumb_id = response.optInt(FIELD_THUMB_ID)
            if (response.has(FIELD_OWNER_ID)) owner_id = response.optInt(FIELD_OWNER_ID)
            if (response.has(FIELD_TITLE)) title = response.optString(FIELD_TITLE)
            if (response.has(FIELD_DESCRIPTION)) description = response.optString(FIELD_DESCRIPTION)
            if (response.has(FIELD_CREATED)) created = response.optLong(FIELD_CREATED)
            if (response.has(FIELD_UPDATED)) updated = response.optLong(FIELD_UPDATED)
            if (response.has(FIELD_SIZE)) size = response.optInt(FIELD_SIZE)
            if (response.has(FIELD_PRIVACY_VIEW)) privacy_view = response.optString(FIELD_PRIVACY_VIEW)
            if (response.has(FIELD_PRIVACY_COMMENT)) privacy_comment = response.optString(FIELD_PRIVACY_COMMENT)
            // optBoolean accepts a JSON boolean or the string "true" or "false". Any other value,
            // such as the number 1, gives false.
            if (response.has(FIELD_UPLOAD_BY_ADMINS_ONLY)) upload_by_admins_only = response.optBoolean(FIELD_UPLOAD_BY_ADMINS_ONLY)
            if (response.has(FIELD_COMMENTS_DISABLED)) comments_disabled = response.optBoolean(FIELD_COMMENTS_DISABLED)
            if (response.has(FIELD_CAN_UPLOAD)) can_upload = response.optBoolean(FIELD_CAN_UPLOAD)
        }
        // The same instance is changed in place and returned. Calling parse again overwrites only
        // the keys present in the new JSON.
        return this
    }

    /**
     * Returns 0 because no file descriptors are written to the Parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Any change here must be matched in the Parcel constructor, or fields will be read into the
     * wrong places.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(thumb_id)
        parcel.writeInt(owner_id)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeLong(created)
        parcel.writeLong(updated)
        parcel.writeInt(size)
        parcel.writeString(privacy_view)
        parcel.writeString(privacy_comment)
        parcel.writeByte(if (upload_by_admins_only) 1 else 0)
        parcel.writeByte(if (comments_disabled) 1 else 0)
        parcel.writeByte(if (can_upload) 1 else 0)
    }

    companion object {
        const val FIELD_ID = "id"
        const val FIELD_THUMB_ID = "thumb_id"
        const val FIELD_OWNER_ID = "owner_id"
        const val FIELD_TITLE = "title"
        const val FIELD_DESCRIPTION = "description"
        const val FIELD_CREATED = "created"
        const val FIELD_UPDATED = "updated"
        const val FIELD_ITEMS = "items"
        const val FIELD_SIZE = "size"
        const val FIELD_PRIVACY_VIEW = "privacy_view"
        const val FIELD_PRIVACY_COMMENT = "privacy_comment"
        const val FIELD_UPLOAD_BY_ADMINS_ONLY = "upload_by_admins_only"
        const val FIELD_COMMENTS_DISABLED = "comments_disabled"
        const val FIELD_CAN_UPLOAD = "can_upload"
        const val FIELD_RESPONSE = "response"

        @JvmField
        val CREATOR: Parcelable.Creator<VKApiCreateAlbumResponse> =
                object : Parcelable.Creator<VKApiCreateAlbumResponse> {
                    override fun createFromParcel(parcel: Parcel): VKApiCreateAlbumResponse {
                        return VKApiCreateAlbumResponse(parcel)
                    }

                    // Returns an array of the requested size with all slots null, for the
                    // framework to fill.
                    override fun newArray(size: Int): Array<VKApiCreateAlbumResponse?> {
                        return arrayOfNulls(size)
                    }
                }
    }
}
