/*
 * Holds a place record that is filled from a JSON object, written to a Parcel by writeToParcel and
 * rebuilt through CREATOR. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them; any reordering misaligns every following field.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONObject

/**
 * Instances of this class represent *geo* objects.
 */
class Geo : VKApiModel, Identifiable {


    /**
     * Place identifier
     */
    var placeId: Int = 0
    /**
     * Place title.
     */
    var title: String? = null
    /**
     * Place type
     */
    var type: String? = null
    /**
     * Country identifier
     */
    var countryId: Int? = null
    /**
     * City identifier
     */
    var cityId: Int? = null
    /**
     * Address information
     */
    var address: String? = null
    /**
     * Show map flag.
     */
    var showMap: Boolean = false

    constructor() {}

    constructor(source: Parcel) : this() {
        placeId = source.readInt()
        title = source.readString()
        type = source.readString()
        // countryId and cityId go through writeValue and readValue so that a null id survives the
        // round trip; as? Int leaves it null.
        countryId = source.readValue(Int::class.java.classLoader) as? Int
        cityId = source.readValue(Int::class.java.classLoader) as? Int
        address = source.readString()
        showMap = source.readByte().toInt() != 0
    }


    constructor(from: JSONObject) : this() {
        // Each field is assigned only when its key exists, so missing keys keep the defaults:
        // placeId 0, strings and ids null, showMap false.
        if (from.has(FIELD_PLACE_ID)) {
            placeId = from.optInt(FIELD_PLACE_ID)
        }
        if (from.has(FIELD_TITLE)) {
            title = from.optString(FIELD_TITLE)
        }
        if (from.has(FIELD_TYPE)) {
            type = from.optString(FIELD_TYPE)
        }
        if (from.has(FIELD_COUNTRY_ID)) {
            countryId = from.optInt(FIELD_COUNTRY_ID)
        }
        if (from.has(FIELD_CITY_ID)) {
            cityId = from.optInt(FIELD_CITY_ID)
        }
        if (from.has(FIELD_ADDRESS)) {
            address = from.optString(FIELD_ADDRESS)
        }
        if (from.has(FIELD_SHOW_MAP)) {
            // Only the integer 1 sets showMap; for example 0, 2 or a non-numeric value (for which
            // optInt returns 0) all give false.
            showMap = from.optInt(FIELD_SHOW_MAP) == 1
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Identifiable identity is the place id.
     */
    override fun getId(): Int {
        return placeId
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(placeId)
        dest.writeString(title)
        dest.writeString(type)
        dest.writeValue(countryId)
        dest.writeValue(cityId)
        dest.writeString(address)
        // Stored as one byte and read back in the Parcel constructor, where any non-zero value
        // means true.
        dest.writeByte((if (showMap) 1 else 0).toByte())
    }

    companion object {

        const val FIELD_PLACE_ID = "place_id"
        const val FIELD_TITLE = "title"
        const val FIELD_TYPE = "type"
        const val FIELD_COUNTRY_ID = "country_id"
        const val FIELD_CITY_ID = "city_id"
        const val FIELD_ADDRESS = "address"
        const val FIELD_SHOW_MAP = "showmap"


        @JvmField
        var CREATOR: Parcelable.Creator<Geo> = object : Parcelable.Creator<Geo> {
            override fun createFromParcel(source: Parcel): Geo {
                return Geo(source)
            }

            override fun newArray(size: Int): Array<Geo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
