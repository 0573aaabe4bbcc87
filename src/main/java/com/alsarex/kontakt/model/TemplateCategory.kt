/*
 * Models a template category that is read from a JSON object or restored from a Parcel, with an
 * optional nested PurchaseInfo block. parse copies only the keys present in the JSON onto the
 * current fields, so any field whose key is absent keeps its default or earlier value.
 * writeToParcel and the Parcel constructor must keep the same field order. The nested PurchaseInfo
 * travels as its own Parcelable inside that stream.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel

import org.json.JSONObject

class TemplateCategory : VKApiModel, Identifiable {

    var categoryId: Int = 0
    var title: String? = null
    var description: String? = null
    var icon: String? = null
    var price: Int = 0
    var purchaseInfo: PurchaseInfo? = null
    var emoji: String? = null

    /**
     * The category id doubles as the Identifiable id, so it stays 0 until an "id" key is parsed.
     */
    override fun getId(): Int {
        return categoryId
    }

    /**
     * Naming the companion CREATOR makes Kotlin expose it as the static CREATOR field that
     * Android's Parcelable machinery looks up.
     */
    companion object CREATOR : Parcelable.Creator<TemplateCategory> {
        private const val DESCRIPTION = "description"
        private const val PRICE = "price"
        private const val PURCHASE_INFO = "purchase_info"
        private const val EMOJI = "emoji"

        override fun createFromParcel(`in`: Parcel): TemplateCategory {
            return TemplateCategory(`in`)

        }

        override fun newArray(size: Int): Array<TemplateCategory?> {
            return arrayOfNulls(size)
        }
    }

    constructor() {}

    /**
     * Reads in exactly the order writeToParcel writes: id, title, description, icon, price,
     * purchase info, emoji. Reordering either side shifts every later read.
     */
    constructor(`in`: Parcel) {
        categoryId = `in`.readInt()
        title = `in`.readString()
        description = `in`.readString()
        icon = `in`.readString()
        price = `in`.readInt()
        // The PurchaseInfo class loader lets readParcelable find PurchaseInfo.CREATOR, and a null
        // written for purchaseInfo comes back as null.
        purchaseInfo =
                `in`.readParcelable(TemplateCategory.PurchaseInfo::class.java.classLoader)
        emoji = `in`.readString()
    }

    constructor(jsonObject: JSONObject) {
        parse(jsonObject)
    }

    /**
     * Each field is set only when its key exists, so a second call merges over the first. For
     * example, a JSON holding only "price": 5 changes price and keeps the earlier title.
     */
    override fun parse(jsonObject: JSONObject): TemplateCategory {
        fields = jsonObject
        if (jsonObject.has("id")) categoryId = jsonObject.optInt(
            "id"
        )
        if (jsonObject.has("title")) title = jsonObject.optString(
            "title"
        )
        if (jsonObject.has(DESCRIPTION)) description = jsonObject.optString(DESCRIPTION)
        if (jsonObject.has("icon")) icon = jsonObject.optString(
            "icon"
        )
        if (jsonObject.has(PRICE)) price = jsonObject.optInt(PRICE)
        if (jsonObject.has(EMOJI)) emoji = jsonObject.optString(EMOJI)
        // Without this key purchaseInfo keeps its earlier value, which is null on a fresh object.
        if (jsonObject.has(PURCHASE_INFO)) {
            val purchaseJson = jsonObject.optJSONObject(PURCHASE_INFO)
            purchaseInfo = PurchaseInfo(purchaseJson)
        }
        return this
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(categoryId)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(icon)
        dest.writeInt(price)
        dest.writeParcelable(purchaseInfo, flags)
        dest.writeString(emoji)
    }

    /**
     * Holds the title, subtitle, icon and color strings of the purchase_info block. getId always
     * returns 0, so instances cannot be told apart by id.
     */
    class PurchaseInfo() : VKApiModel(), Identifiable {

        var title: String? = null
        var subtitle: String? = null
        var icon: String? = null
        var color: String? = null

        override fun getId(): Int {
            return 0
        }

        companion object {

            private const val SUBTITLE = "subtitle"
            private const val COLOR = "color"

            @JvmField
            val CREATOR: Parcelable.Creator<PurchaseInfo> =
                object : Parcelable.Creator<PurchaseInfo> {
                    override fun createFromParcel(`in`: Parcel): PurchaseInfo {
                        return PurchaseInfo(`in`)

                    }

                    override fun newArray(size: Int): Array<PurchaseInfo?> {
                        return arrayOfNulls(size)
                    }
                }
        }

        /**
         * Reads the four strings in the same order writeToParcel writes them.
         */
        constructor(`in`: Parcel) : this() {
            title = `in`.readString()
            subtitle = `in`.readString()
            icon = `in`.readString()
            color = `in`.readString()
        }


        constructor(jsonObject: JSONObject) : this() {
            parse(jsonObject)
        }

        /**
         * Follows the same presence-only rule as the outer parse, but unlike it does not assign
         * the raw JSON to fields.
         */
        override fun parse(jsonObject: JSONObject): PurchaseInfo {
            if (jsonObject.has("title")) title = jsonObject.optString("title")
            if (jsonObject.has(SUBTITLE)) subtitle = jsonObject.optString(SUBTITLE)
            if (jsonObject.has("icon")) icon = jsonObject.optString(
                "icon"
            )
            if (jsonObject.has(COLOR)) color = jsonObject.optString(COLOR)

            return this
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(title)
            dest.writeString(subtitle)
            dest.writeString(icon)
            dest.writeString(color)

        }
    }
}
