/*
 * Wraps the SDK city model without adding fields. JSON parsing, parcel reading and parcel writing
 * all delegate to the superclass, so the parcel layout is exactly the base layout.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.VKApiCity

import org.json.JSONObject

class City : VKApiCity {
    constructor() : super() {
    }

    constructor(parcel: Parcel) : super(parcel)

    constructor(jsonObject: JSONObject) : super(jsonObject)

    override fun writeToParcel(dest: Parcel, i: Int) {
        super.writeToParcel(dest, i)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<City> = object : Parcelable.Creator<City> {
            override fun createFromParcel(source: Parcel): City {
                return City(source)
            }

            // Elements are empty City instances rather than nulls, matching the non-null array
            // type.
            override fun newArray(size: Int): Array<City> {
                return Array(size) { City() }
            }
        }
    }
}
