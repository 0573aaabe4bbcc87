/*
 * A VKList of Photo that can be built empty, from a JSON response or from a Parcel. parse walks
 * the array under the "response" key, turns each element into a Photo and appends it. The other
 * overrides forward to VKList unchanged.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import org.json.JSONObject

class VKPhotosList : VKList<Photo> {

    constructor() : super() {}

    constructor(jsonObject: JSONObject) : super() {
        parse(jsonObject)
    }

    /**
     * VKList's own Parcel constructor restores the contents.
     */
    constructor(`in`: Parcel) : super(`in`) {}

    override fun parse(response: JSONObject): VKApiModel {
        // If the key is missing or not an array, array is null and the list is left unchanged.
        val array = response.optJSONArray("response")
        if (array != null) {
            val count = array.length()
            for (i in 0 until count) {
                val obj = array.optJSONObject(i)
                val photo = Photo(obj)
                add(photo)
            }
        }
        // Returns this list. Earlier items stay in place, since parse only appends and never
        // clears.
        return this
    }

    override fun contains(element: Photo): Boolean {
        return super.contains(element)
    }

    override fun indexOf(o: Photo): Int {
        return super.indexOf(o)
    }

    override fun lastIndexOf(o: Photo): Int {
        return super.lastIndexOf(o)
    }

    override fun remove(photo: Photo): Boolean {
        return super.remove(photo)
    }

    override fun removeAt(index: Int): Photo {
        return super.removeAt(index)
    }

    override val size: Int
        get() = super.size

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<VKPhotosList> = object : Parcelable.Creator<VKPhotosList> {
            override fun createFromParcel(`in`: Parcel): VKPhotosList {
                return VKPhotosList(`in`)
            }

            // Leaves every slot of the new array null.
            override fun newArray(size: Int): Array<VKPhotosList?> {
                return arrayOfNulls(size)
            }
        }
    }
}
