/*
 * Turns a VK API reply whose "response" field is a plain JSON array into a list of Photo objects,
 * appending one Photo per array element to itself through the inherited VKList storage. Parsing
 * runs through the JSONObject constructor or a direct parse call. Parcel transport is inherited
 * from VKList, and CREATOR rebuilds instances through the Parcel constructor. The list overrides
 * only forward to VKList.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.Photo
import com.vk.sdk.api.model.VKList
import org.json.JSONObject

class VKApiPhotoArrayResponse : VKList<Photo> {

    /**
     * Appends rather than replaces, so calling parse twice on one instance doubles the photos; a
     * missing or non-array "response" leaves the list as it was.
     */
    override fun parse(source: JSONObject): VKApiPhotoArrayResponse {
        val array = source.optJSONArray("response")
        if (array != null) {
            val size = array.length()
            for (i in 0 until size) {
                add(Photo(array.optJSONObject(i)))
            }
        }
        return this
    }

    constructor()

    constructor(from: JSONObject) {
        parse(from)
    }

    constructor(parcel: Parcel) : super(parcel)

    override val size: Int
        get() = super.size

    override fun contains(element: Photo): Boolean {
        return super.contains(element)
    }

    override fun remove(id: Photo): Boolean {
        return super.remove(id)
    }

    override fun removeAt(index: Int): Photo {
        return super.removeAt(index)
    }

    override fun lastIndexOf(element: Photo): Int {
        return super.lastIndexOf(element)
    }

    override fun indexOf(element: Photo): Int {
        return super.indexOf(element)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VKApiPhotoArrayResponse> = object : Parcelable.Creator<VKApiPhotoArrayResponse> {
            override fun createFromParcel(source: Parcel): VKApiPhotoArrayResponse {
                return VKApiPhotoArrayResponse(source)
            }

            override fun newArray(size: Int): Array<VKApiPhotoArrayResponse?> {
                // Array slots are filled with fresh empty instances rather than nulls.
                return Array<VKApiPhotoArrayResponse?>(size) { VKApiPhotoArrayResponse() }
            }
        }
    }
}
