/*
 * Carries the reply of a video save call. The JSON constructor copies the upload address, ids,
 * title and description out of the "response" object, and the Parcel pair moves the same five
 * fields in a fixed order.
 */
package com.alsarex.kontakt.vk.api.model.video

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONException
import org.json.JSONObject

class VKApiVideoSaveResponse : Parcelable {

    /**
     * Полученный путь для загрузки видео
     */
    var upload_url = ""
    /**
     * ID загруженного видеозаписи
     */
    var video_id: Int = 0
    /**
     * Название загруженного видео
     */
    var title = ""
    /**
     * Описание загруженного видео
     */
    var description = ""
    /**
     * ID владельца видеозаписи
     */
    var owner_id: Int = 0

    constructor()

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(upload_url)
        parcel.writeInt(video_id)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeInt(owner_id)
    }

    /**
     * Reads in the order writeToParcel wrote, and a null string becomes empty.
     */
    constructor(parcel: Parcel) {
        upload_url = parcel.readString() ?: ""
        video_id = parcel.readInt()
        title = parcel.readString() ?: ""
        description = parcel.readString() ?: ""
        owner_id = parcel.readInt()
    }

    @Throws(JSONException::class)
    constructor(r: JSONObject) {
        // Without a "response" object, every field keeps its default of empty text or 0.
        val response = r.optJSONObject("response") ?: return
        // Each key is checked before reading, so absent keys keep their defaults. A present value
        // that getInt cannot turn into a number throws JSONException.
        if (response.has("upload_url"))
            upload_url = response.getString("upload_url")
        if (response.has("video_id"))
            video_id = response.getInt("video_id")
        if (response.has("title"))
            title = response.getString("title")
        if (response.has("description"))
            description = response.getString("description")
        if (response.has("owner_id"))
            owner_id = response.getInt("owner_id")
    }

    /**
     * Naming the companion CREATOR puts on the class the static CREATOR field that Parcelable
     * lookup needs.
     */
    companion object CREATOR : Parcelable.Creator<VKApiVideoSaveResponse> {

        override fun createFromParcel(parcel: Parcel) = VKApiVideoSaveResponse(parcel)

        override fun newArray(size: Int): Array<VKApiVideoSaveResponse?> = arrayOfNulls(size)
    }
}
