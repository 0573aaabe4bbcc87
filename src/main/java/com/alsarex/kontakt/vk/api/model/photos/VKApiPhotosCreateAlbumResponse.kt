/*
 * Holds the fields of a photo album creation reply, filled from JSON by parse and carried through
 * Android Parcels. parse copies each key from the "response" object only when it is present, so
 * absent keys keep their defaults: empty strings, zero numbers, and the starting boolean values.
 * The key names are constants in the companion object, and writeToParcel and the Parcel
 * constructor share one fixed field order.
 */
package com.alsarex.kontakt.vk.api.model.photos

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONObject

class VKApiPhotosCreateAlbumResponse : VKApiModel {
    var title = ""
    var description = ""
    var privacyView = ""
    var privacyComment = ""
    /**
     * This field and commentsDisabled start as true and keep that value unless the reply carries
     * the key; canUpload starts as false.
     */
    var uploadByAdminsOnly = true
    var commentsDisabled = true
    var id = 0
    var thumbId = 0
    var ownerId = 0
    var created: Long = 0
    var updated: Long = 0
    var size = 0
    var canUpload = false

    constructor()
    constructor(from: JSONObject) {
        parse(from)
    }
    constructor(parcel: Parcel) {
        id = parcel.readInt()
        thumbId = parcel.readInt()
        ownerId = parcel.readInt()
        // A null string from the parcel keeps the empty default.
        title = parcel.readString() ?: title
        description = parcel.readString() ?: description
        created = parcel.readLong()
        updated = parcel.readLong()
        size = parcel.readInt()
        privacyView = parcel.readString() ?: privacyView
        privacyComment = parcel.readString() ?: privacyComment
        // Any nonzero byte reads as true, which matches the 1 or 0 that writeToParcel writes.
        uploadByAdminsOnly = parcel.readByte() != 0.toByte()
        commentsDisabled = parcel.readByte() != 0.toByte()
        canUpload = parcel.readByte() != 0.toByte()
    }

    override fun parse(source: JSONObject): VKApiPhotosCreateAlbumResponse {
        // If there is no "response" object, every field stays at its default.
        source.optJSONObject(FIELD_RESPONSE)?.let { response ->
            if (response.has(FIELD_ID)) id = response.optInt(FIELD_ID)
            if (response.has(FIELD_THUMB_ID)) thumbId = response.optInt(FIELD_THUMB_ID)
            if (response.has(FIELD_OWNER_ID)) ownerId = response.optInt(FIELD_OWNER_ID)
            if (response.has(FIELD_TITLE)) title = response.optString(FIELD_TITLE)
            if (response.has(FIELD_DESCRIPTION)) description = response.optString(FIELD_DESCRIPTION)
            if (response.has(FIELD_CREATED)) created = response.optLong(FIELD_CREATED)
            if (response.has(FIELD_UPDATED)) updated = response.optLong(FIELD_UPDATED)
            if (response.has(FIELD_SIZE)) size = response.optInt(FIELD_SIZE)
            if (response.has(FIELD_PRIVACY_VIEW)) privacyView = response.optString(FIELD_PRIVACY_VIEW)
            if (response.has(FIELD_PRIVACY_COMMENT)) privacyComment = response.optString(FIELD_PRIVACY_COMMENT)
            // The has() guard matters here: optBoolean returns false for a missing key, which
            // would overwrite the true default.
            if (response.has(FIELD_UPLOAD_BY_ADMINS_ONLY)) uploadByAdminsOnly = response.optBoolean(
                FIELD_UPLOAD_BY_ADMINS_ONLY)
            if (response.has(FIELD_COMMENTS_DISABLED)) commentsDisabled = response.optBoolean(FIELD_COMMENTS_DISABLED)
            if (response.has(FIELD_CAN_UPLOAD)) canUpload = response.optBoolean(FIELD_CAN_UPLOAD)
        }
        return this
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the Parcel constructor field by field: three ints, two strings,
     * two longs, an int, two strings, then three bytes. Moving or adding a write without the same
     * change there shifts every later read.
     */
    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeInt(id)
        parcel.writeInt(thumbId)
        parcel.writeInt(ownerId)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeLong(created)
        parcel.writeLong(updated)
        parcel.writeInt(size)
        parcel.writeString(privacyView)
        parcel.writeString(privacyComment)
        parcel.writeByte((if (uploadByAdminsOnly) 1 else 0).toByte())
        parcel.writeByte((if (commentsDisabled) 1 else 0).toByte())
        parcel.writeByte((if (canUpload) 1 else 0).toByte())
    }

    companion object {
        const val FIELD_RESPONSE = "response"
        const val FIELD_ITEMS = "items"
        const val FIELD_ID = "id"
        const val FIELD_THUMB_ID = "thumb_id"
        const val FIELD_OWNER_ID = "owner_id"
        const val FIELD_TITLE = "title"
        const val FIELD_DESCRIPTION = "description"
        const val FIELD_CREATED = "created"
        const val FIELD_UPDATED = "updated"
        const val FIELD_SIZE = "size"
        const val FIELD_PRIVACY_VIEW = "privacy_view"
        const val FIELD_PRIVACY_COMMENT = "privacy_comment"
        const val FIELD_UPLOAD_BY_ADMINS_ONLY = "upload_by_admins_only"
        const val FIELD_COMMENTS_DISABLED = "comments_disabled"
        const val FIELD_CAN_UPLOAD = "can_upload"

        /**
         * Android uses this to rebuild instances from a Parcel; newArray returns an array of
         * nulls.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<VKApiPhotosCreateAlbumResponse> =
            object : Parcelable.Creator<VKApiPhotosCreateAlbumResponse> {
                override fun createFromParcel(parcel: Parcel): VKApiPhotosCreateAlbumResponse {
                    return VKApiPhotosCreateAlbumResponse(parcel)
                }

                override fun newArray(size: Int): Array<VKApiPhotosCreateAlbumResponse?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
