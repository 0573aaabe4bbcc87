/*
 * Subclasses VKApiCountry and passes every constructor and the parcel writing on to it, adding a
 * Creator that builds Country instances.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.VKApiCountry
import org.json.JSONObject

class Country: VKApiCountry {

    constructor() : super()

    constructor(parcel: Parcel) : super(parcel)

    constructor(o: JSONObject) : super(o)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Country> {
            override fun createFromParcel(parcel: Parcel) = Country(parcel)

            // Fills the array with empty Country objects rather than nulls.
            override fun newArray(size: Int) = Array(size) { Country() }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
    }
}
