/*
 * Holds a user's own profile fields read from the "response" object of a VK API reply and carries
 * them between Android components in a Parcel. A JSONObject goes through parse, which copies only
 * the keys that are present, so absent keys keep the defaults or earlier values. Nested objects
 * become User, Country, City and NameRequest instances. writeToParcel and the Parcel constructor
 * handle the same seventeen values in the same order, so a field added to one must be added to the
 * other at the same position.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.City
import com.alsarex.kontakt.model.Country
import com.alsarex.kontakt.model.NameRequest
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import org.json.JSONObject

class VKApiProfileInfoResponse : VKApiModel, Parcelable {
    var firstName: String = ""
    var lastName: String = ""
    var maidenName: String = ""
    var screenName: String = ""
    var sex: Int = 0
    var relation: Int = 0
    var relationPartner: User? = null
    var relationPending: Int = 0
    /**
     * Starts as an empty list rather than null. parse refills it in place, and the Parcel
     * constructor keeps this empty list when the Parcel holds null.
     */
    var relationRequests = VKList<User>()
    var bDate: String = ""
    var bDateVisibility: Int = 0
    var homeTown: String = ""
    var country: Country? = null
    var city: City? = null
    var nameRequest: NameRequest? = null
    var status: String = ""
    var phone: String = ""

    companion object {

        const val FIELD_RESPONSE = "response"
        const val FIELD_COUNT = "count"
        const val FIELD_ITEMS = "items"

        const val FIELD_BDATE = "bdate"
        const val FIELD_BDATE_VISIBILITY = "bdate_visibility"
        const val FIELD_HOME_TOWN = "home_town"
        const val FIELD_COUNTRY = "country"
        const val FIELD_CITY = "city"
        const val FIELD_FIRST_NAME = "first_name"
        const val FIELD_LAST_NAME = "last_name"
        const val FIELD_MAIDEN_NAME = "maiden_name"
        const val FIELD_SCREEN_NAME = "screen_name"
        const val FIELD_NAME_REQUEST = "name_request"
        const val FIELD_SEX = "sex"
        const val FIELD_RELATION = "relation"
        const val FIELD_RELATION_PENDING = "relation_pending"
        const val FIELD_RELATION_REQUESTS = "relation_requests"
        const val FIELD_RELATION_PARTNER = "relation_partner"
        const val FIELD_STATUS = "status"
        const val FIELD_PHONE = "phone"

        /**
         * Android uses this static CREATOR to rebuild instances from a Parcel; newArray returns an
         * array of nulls that the caller fills.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<VKApiProfileInfoResponse> = object : Parcelable.Creator<VKApiProfileInfoResponse> {
            override fun createFromParcel(parcel: Parcel): VKApiProfileInfoResponse {
                return VKApiProfileInfoResponse(parcel)
            }

            override fun newArray(size: Int): Array<VKApiProfileInfoResponse?> {
                return arrayOfNulls(size)
            }
        }
    }

    constructor()

    /**
     * Parses at once, giving the same result as the empty constructor followed by parse.
     */
    constructor(from: JSONObject) {
        parse(from)
    }

    override fun parse(source: JSONObject): VKApiProfileInfoResponse {
        // A reply without a "response" object leaves every field unchanged, and parse still
        // returns this.
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            // Each has check keeps the current value when a key is absent; without it, optString
            // would write an empty string and optInt would write zero.
            if (response.has(FIELD_FIRST_NAME)) {
                this.firstName = response.optString(FIELD_FIRST_NAME)
            }
            if (response.has(FIELD_LAST_NAME)) {
                this.lastName = response.optString(FIELD_LAST_NAME)
            }
            if (response.has(FIELD_MAIDEN_NAME)) {
                this.maidenName = response.optString(FIELD_MAIDEN_NAME)
            }
            if (response.has(FIELD_SCREEN_NAME)) {
                this.screenName = response.optString(FIELD_SCREEN_NAME)
            }
            if (response.has(FIELD_SEX)) {
                // sex and relation are stored as the raw integers sent by the API, with no mapping
                // to named values.
                this.sex = response.optInt(FIELD_SEX)
            }
            if (response.has(FIELD_RELATION)) {
                this.relation = response.optInt(FIELD_RELATION)
            }
            if (response.has(FIELD_BDATE)) {
                this.bDate = response.optString(FIELD_BDATE)
            }
            if (response.has(FIELD_BDATE_VISIBILITY)) {
                this.bDateVisibility = response.optInt(FIELD_BDATE_VISIBILITY)
            }
            if (response.has(FIELD_HOME_TOWN)) {
                this.homeTown = response.optString(FIELD_HOME_TOWN)
            }
            if (response.has(FIELD_STATUS)) {
                this.status = response.optString(FIELD_STATUS)
            }
            if (response.has(FIELD_PHONE)) {
                this.phone = response.optString(FIELD_PHONE)
            }
            // Country and City are built from whatever optJSONObject returns for the key.
            if (response.has(FIELD_COUNTRY)) {
                val countryObject = response.optJSONObject(FIELD_COUNTRY)
                this.country = Country(countryObject)
            }
            if (response.has(FIELD_CITY)) {
                val cityObject = response.optJSONObject(FIELD_CITY)
                this.city = City(cityObject)
            }
            if (response.has(FIELD_RELATION_PENDING)) {
                this.relationPending = response.optInt(FIELD_RELATION_PENDING)
            }
            // Unlike the fields above, this one has no has check. A missing key or a value that is
            // not an object gives null from optJSONObject, and the earlier request is kept.
            val nameRequest = response.optJSONObject(FIELD_NAME_REQUEST)
            if (nameRequest != null) {
                this.nameRequest = NameRequest(nameRequest)
            }
            // The list is cleared only when a JSON array is present, so any other value leaves the
            // earlier requests in place. For example, an array of three objects leaves three User
            // entries in array order.
            if (response.has(FIELD_RELATION_REQUESTS)) {
                val relationRequestsArg = response.optJSONArray(FIELD_RELATION_REQUESTS)
                if (relationRequestsArg != null) {
                    relationRequests.clear()
                    for (i in 0 until relationRequestsArg.length()) {
                        relationRequests.add(User(relationRequestsArg.optJSONObject(i)))
                    }
                }
            }
            if (response.has(FIELD_RELATION_PARTNER)) {
                val relationPartnerObject = response.optJSONObject(FIELD_RELATION_PARTNER)
                // The partner is replaced only by an object value, so a missing or non-object
                // value keeps the earlier partner.
                if (relationPartnerObject != null) {
                    this.relationPartner = User(relationPartnerObject)
                }
            }
        }
        // Returns the same instance so the result can be used directly after construction.
        return this
    }

    /**
     * Reads values in exactly the order writeToParcel writes them. A null string falls back to the
     * empty default set by this().
     */
    constructor(parcel: Parcel) : this() {
        firstName = parcel.readString() ?: firstName
        lastName = parcel.readString() ?: lastName
        maidenName = parcel.readString() ?: maidenName
        screenName = parcel.readString() ?: screenName
        sex = parcel.readInt()
        relation = parcel.readInt()
        // Each readParcelable gets the nested type's class loader so the stored class can be
        // found; a null written for that slot reads back as null.
        relationPartner = parcel.readParcelable(User::class.java.classLoader)
        relationPending = parcel.readInt()
        relationRequests = parcel.readParcelable<VKList<User>>(VKList::class.java.classLoader) ?: relationRequests
        bDate = parcel.readString() ?: bDate
        bDateVisibility = parcel.readInt()
        homeTown = parcel.readString() ?: homeTown
        country = parcel.readParcelable(Country::class.java.classLoader)
        city = parcel.readParcelable(City::class.java.classLoader)
        nameRequest = parcel.readParcelable(NameRequest::class.java.classLoader)
        status = parcel.readString() ?: status
        phone = parcel.readString() ?: phone
    }

    /**
     * Zero means the Parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * This order must match the Parcel constructor value for value, or every later read gets the
     * wrong data.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(firstName)
        dest.writeString(lastName)
        dest.writeString(maidenName)
        dest.writeString(screenName)
        dest.writeInt(sex)
        dest.writeInt(relation)
        dest.writeParcelable(relationPartner, flags)
        dest.writeInt(relationPending)
        dest.writeParcelable(relationRequests, flags)
        dest.writeString(bDate)
        dest.writeInt(bDateVisibility)
        dest.writeString(homeTown)
        dest.writeParcelable(country, flags)
        dest.writeParcelable(city, flags)
        dest.writeParcelable(nameRequest, flags)
        dest.writeString(status)
        dest.writeString(phone)
    }
}
