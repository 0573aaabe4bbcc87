/*
 * Extends VKApiDocument with three parts taken from the JSON "preview" object: audio_msg, graffiti
 * and video. The parcel carries the base fields first, then these three as JSON strings in that
 * fixed order. The parcel constructor parses the strings back into objects. correctPhoto picks a
 * thumbnail URL, and toAttachmentString builds the attachment reference.
 */
package com.alsarex.kontakt.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.vk.sdk.api.model.VKApiDocument
import app.kontakt.extensions.openUrl
import org.json.JSONObject

class Doc: VKApiDocument {

    var audio_msg: JSONObject? = null
    var graffiti: JSONObject? = null
    /**
     * Because video is a val, every constructor must assign it, and the empty constructor sets it
     * to null.
     */
    val video: VideoPreview?

    constructor() : super() {
        video = null
    }

    constructor(from: JSONObject) : super(from) {
        // A missing "preview" object leaves all three parts null.
        audio_msg = from.optJSONObject("preview")?.optJSONObject("audio_msg")
        graffiti = from.optJSONObject("preview")?.optJSONObject("graffiti")
        video = from.optJSONObject("preview")?.optJSONObject("video")?.let { VideoPreview(it) }
    }

    constructor(parcel: Parcel) : super(parcel) {
        // A null string gives a null part. The three reads must follow the order of the writes in
        // writeToParcel.
        audio_msg = parcel.readString()?.let { JSONObject(it) }
        graffiti = parcel.readString()?.let { JSONObject(it) }
        video = parcel.readString()?.let { VideoPreview(JSONObject(it)) }
    }

    /** The mp4 form of a gif doc, from preview.video. */
    class VideoPreview(from: JSONObject) {
        /**
         * A missing "src" gives null, and a missing "file_size" gives 0.
         */
        val src: String? = from.optString("src", null)
        val file_size: Long = from.optLong("file_size")
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        var CREATOR = object : Parcelable.Creator<Doc> {
            override fun createFromParcel(parcel: Parcel) = Doc(parcel)

            // Fills the array with empty Docs rather than nulls.
            override fun newArray(size: Int) = Array(size) { Doc() }
        }
    }

    val correctPhoto: String?
        get() {
            // Tries photo_100 first, then photo_130, then the first entry in photo whose src is
            // not empty, and otherwise returns null.
            return if (!TextUtils.isEmpty(photo_100)) {
                photo_100
            } else if (!TextUtils.isEmpty(photo_130)) {
                photo_130
            } else {
                for (photo_size in photo) {
                    if (!TextUtils.isEmpty(photo_size.src)) return photo_size.src
                }
                null
            }
        }

    /**
     * A null url is passed on as "".
     */
    fun openUrl(context: Context) {
        (url ?: "").openUrl(context)
    }

    override fun toAttachmentString(): CharSequence {
        // For owner_id 5 and id 7 this gives "doc5_7". With access_key "abc" it gives
        // "doc5_7_abc".
        return if (access_key.isNullOrEmpty()) {
            "doc" + owner_id + "_" + id
        } else {
            "doc" + owner_id + "_" + id + "_" + access_key
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(audio_msg?.toString())
        dest.writeString(graffiti?.toString())
        // Rebuilds JSON holding only src and file_size. A null src is left out by put, so reading
        // it back gives null again.
        dest.writeString(video?.let { JSONObject().put("src", it.src).put("file_size", it.file_size).toString() })
    }
}
