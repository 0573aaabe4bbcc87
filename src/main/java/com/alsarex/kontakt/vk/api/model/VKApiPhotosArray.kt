/*
 * Holds a list of Photo objects parsed by VKList's own fill routine, with Photo as the element
 * class, and moves through parcels with the parcel constructor inherited from VKList. The member
 * overrides only forward to VKList.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.Photo
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import org.json.JSONObject

class VKApiPhotosArray : VKList<Photo> {

    override fun parse(source: JSONObject?): VKApiModel {
        // Which keys are read comes from the inherited fill; this method only picks Photo as the
        // element type and returns itself for chaining.
        fill(source, Photo::class.java)
        return this
    }

    constructor()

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

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VKApiPhotosArray> = object : Parcelable.Creator<VKApiPhotosArray> {
            override fun createFromParcel(source: Parcel): VKApiPhotosArray {
                return VKApiPhotosArray(source)
            }

            override fun newArray(size: Int): Array<VKApiPhotosArray?> {
                // Unlike the photo response class, array slots here start as null.
                return arrayOfNulls(size)
            }
        }
    }
}
