/*
 * Wraps a VK API page response: parse reads the "response" object into a WikiPage, and the Parcel
 * write and read pair carries only that page.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.WikiPage
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKApiWikiPage

import org.json.JSONObject

class VKApiPageResponse : VKApiModel {

    var page: WikiPage? = null

    constructor() {}

    constructor(from: JSONObject) {
        parse(from)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(this.page, flags)
    }

    override fun parse(source: JSONObject): VKApiPageResponse {
        // If "response" is missing or is not an object, page is left as it was, which is null on a
        // new instance.
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            this.page = WikiPage(response)
        }
        return this
    }

    constructor(parcel: Parcel) {
        // Reads the page with the class loader of VKApiWikiPage and casts it to WikiPage?. The
        // result is null when a null page was written.
        this.page = parcel.readParcelable<Parcelable>(VKApiWikiPage::class.java.classLoader) as WikiPage?
    }

    companion object {

        const val FIELD_RESPONSE = "response"

        @JvmField
        val CREATOR: Parcelable.Creator<VKApiPageResponse> = object : Parcelable.Creator<VKApiPageResponse> {
            override fun createFromParcel(source: Parcel): VKApiPageResponse {
                return VKApiPageResponse(source)
            }

            override fun newArray(size: Int): Array<VKApiPageResponse?> {
                val array = arrayOfNulls<VKApiPageResponse>(size)
                for (i in 0..size - 1) {
                    array[i] = VKApiPageResponse()
                }
                return array
            }
        }
    }
}
