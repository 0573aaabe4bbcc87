/*
 * Holds statistics for one period: its start and end strings, five counters, and breakdowns by
 * sex, age, city and country. writeToParcel and the Parcel constructor handle the period bounds,
 * the counters and countries, in the same order. The sex, age, sex_age and cities lists keep their
 * empty initial values after a parcel round trip. Country entries use the nested StatsCountry,
 * which has its own parcel format and creator.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.utils.KList
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONObject

class VKApiStats : VKApiModel {
    var period_from: String? = null

    var period_to: String? = null

    var visitors: Int = 0

    var views: Int = 0

    var reach: Int = 0

    var reach_subscribers: Int = 0

    var mobile_reach: Int = 0

    var sex: ArrayList<Pair<String, Int>> = ArrayList()

    var age: ArrayList<Pair<String, Int>> = ArrayList()

    var sex_age: ArrayList<Pair<String, Int>> = ArrayList()

    var cities: ArrayList<Any> = ArrayList()

    var countries: KList<StatsCountry> = KList()

    constructor() {}

    constructor(jsonObject: JSONObject) : this()

    constructor(parcel: Parcel) : this() {
        period_from = parcel.readString()
        period_to = parcel.readString()
        visitors = parcel.readInt()
        views = parcel.readInt()
        reach = parcel.readInt()
        reach_subscribers = parcel.readInt()
        mobile_reach = parcel.readInt()
        // A null result from the parcel becomes a new empty KList, so countries is never null.
        countries = parcel.readParcelable<KList<StatsCountry>>(KList::class.java.classLoader) ?: KList()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(period_from)
        dest.writeString(period_to)
        dest.writeInt(visitors)
        dest.writeInt(views)
        dest.writeInt(reach)
        dest.writeInt(reach_subscribers)
        dest.writeInt(mobile_reach)
        // countries goes last because the Parcel constructor reads it last.
        dest.writeParcelable(countries, flags)
    }

    /**
     * One country entry: a name, a code, an id and a count. Its two strings fall back to "" when
     * read from a parcel as null.
     */
    class StatsCountry : VKApiModel {
        var name = ""
        var code = ""
        var country_id: Int = 0
        var count: Int = 0

        constructor() {}

        constructor(parcel: Parcel) : this() {
            name = parcel.readString() ?: ""
            code = parcel.readString() ?: ""
            country_id = parcel.readInt()
            count = parcel.readInt()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
            dest.writeString(code)
            dest.writeInt(country_id)
            dest.writeInt(count)
        }

        companion object CREATOR : Parcelable.Creator<StatsCountry> {
            override fun createFromParcel(parcel: Parcel): StatsCountry {
                return StatsCountry(parcel)
            }

            /**
             * Unlike the outer CREATOR, this one leaves every slot of the new array null.
             */
            override fun newArray(size: Int): Array<StatsCountry?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<VKApiStats> = object : Parcelable.Creator<VKApiStats> {
            override fun createFromParcel(`in`: Parcel): VKApiStats {
                return VKApiStats(`in`)
            }

            override fun newArray(size: Int): Array<VKApiStats> {
                return Array(size) { VKApiStats() }
            }
        }
    }
}
