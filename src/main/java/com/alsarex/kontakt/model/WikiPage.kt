/*
 * Extends the SDK wiki page model with a view URL taken from JSON. Parcel reading and writing go
 * through the superclass alone.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.VKApiWikiPage
import org.json.JSONObject

class WikiPage : VKApiWikiPage {

    var viewUrl: String? = null
        set(value) {
            field = value
        }
    constructor() {}

    /**
     * viewUrl stays null when the view_url key is absent.
     */
    constructor(jsonObject: JSONObject) : super(jsonObject) {
        if (jsonObject.has("view_url")) {
            viewUrl = jsonObject.optString("view_url")
        }
    }

    constructor(parcel: Parcel) : super(parcel) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WikiPage> = object : Parcelable.Creator<WikiPage> {
            override fun createFromParcel(source: Parcel): WikiPage {
                return WikiPage(source)
            }

            // Fills every slot with an empty WikiPage instead of null.
            override fun newArray(size: Int): Array<WikiPage?> {
                val newTypedArray = arrayOfNulls<WikiPage>(size)
                for (i in 0..(size - 1))
                    newTypedArray[i] = WikiPage()
                return newTypedArray
            }
        }
    }
}
