/*
 * Models a marketplace item that is filled from a JSON object and can resolve its owner from
 * preloaded user and group maps. It travels between components as a Parcelable. parse writes only
 * the fields whose keys are present, so absent keys keep the defaults set at declaration. The
 * Parcel constructor and writeToParcel must handle the same fields in the same order. CREATOR is
 * the entry point Android uses to rebuild instances from a parcel.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKApiOwner
import com.vk.sdk.api.model.VKList
import java.util.HashMap
import org.json.JSONObject

class Market : VKApiModel, Parcelable, Identifiable {
    var market_id = 0
    var owner_id = 0
    var owner: VKApiOwner? = null
    var title = ""
    var description = ""
    var price_amount = 0.0
    var price_currency_id = 0
    var price_currency_name = ""
    var price_text = ""
    var category_id = 0
    var category_name = ""
    var category_section_id = 0
    var category_section_name = ""
    var thumb_photo = ""
    var date: Long = 0
    /**
     * Stays -1 when the JSON has no availability key.
     */
    var availability = -1
    var photos: VKList<Photo> = VKList<Photo>()
    var can_comment = false
    var can_repost = false
    var user_likes = false
    var likes_count = 0

    constructor()

    /**
     * Delegates to the JSON constructor first, so owner_id is parsed before the lookup. A positive
     * id is a user key; otherwise the id is negated for the group map, so owner_id -42 reads
     * groups[42] and 0 reads groups[0]. A missing map entry leaves owner null.
     */
    constructor(jsonObject: JSONObject, profiles: HashMap<Int, User>, groups: HashMap<Int, Group>) : this(jsonObject) {
        owner = if (owner_id > 0) profiles[owner_id] else groups[-owner_id]
    }

    constructor(jsonObject: JSONObject) : this() {
        parse(jsonObject)
    }

    /**
     * Satisfies Identifiable with the market item id.
     */
    override fun getId() = market_id

    /**
     * Reads fields in exactly the order writeToParcel writes them. A null string or photo list
     * falls back to the default already in the field.
     */
    constructor(parcel: Parcel) {
        market_id = parcel.readInt()
        owner_id = parcel.readInt()
        owner = parcel.readParcelable<VKApiOwner>(VKApiOwner::class.java.classLoader)
        title = parcel.readString() ?: title
        description = parcel.readString() ?: description
        price_amount = parcel.readDouble()
        price_currency_id = parcel.readInt()
        price_currency_name = parcel.readString() ?: price_currency_name
        price_text = parcel.readString() ?: price_text
        category_id = parcel.readInt()
        category_name = parcel.readString() ?: category_name
        category_section_id = parcel.readInt()
        category_section_name = parcel.readString() ?: category_section_name
        thumb_photo = parcel.readString() ?: thumb_photo
        date = parcel.readLong()
        availability = parcel.readInt()
        photos = parcel.readParcelable<VKList<Photo>>(VKList::class.java.classLoader) ?: photos
        // Booleans travel as one byte each, 1 for true and 0 for false.
        can_comment = parcel.readByte() != 0.toByte()
        can_repost = parcel.readByte() != 0.toByte()
        user_likes = parcel.readByte() != 0.toByte()
        likes_count = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(market_id)
        parcel.writeInt(owner_id)
        // owner may be null. writeParcelable records that, and the reading side gets null back.
        parcel.writeParcelable(owner, flags)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeDouble(price_amount)
        parcel.writeInt(price_currency_id)
        parcel.writeString(price_currency_name)
        parcel.writeString(price_text)
        parcel.writeInt(category_id)
        parcel.writeString(category_name)
        parcel.writeInt(category_section_id)
        parcel.writeString(category_section_name)
        parcel.writeString(thumb_photo)
        parcel.writeLong(date)
        parcel.writeInt(availability)
        parcel.writeParcelable(photos, flags)
        parcel.writeByte(if (can_comment) 1 else 0)
        parcel.writeByte(if (can_repost) 1 else 0)
        parcel.writeByte(if (user_likes) 1 else 0)
        parcel.writeInt(likes_count)
    }

    /**
     * Returns this so the call can be chained. The nested price, currency, category and section
     * parts are read only when they are JSON objects.
     */
    override fun parse(json: JSONObject): Market {
        if (json.has("id"))
            market_id = json.optInt("id")
        if (json.has("owner_id"))
            owner_id = json.optInt("owner_id")
        if (json.has("title"))
            title = json.optString("title")
        if (json.has("description"))
            description = json.optString("description")
        val price = json.optJSONObject("price")
        if (price != null) {
            if (price.has("amount"))
                // optDouble gives NaN when amount is present but is not a number.
                price_amount = price.optDouble("amount")
            val priceCurrency = price.optJSONObject("currency")
            if (priceCurrency != null) {
                if (priceCurrency.has("id"))
                    price_currency_id = priceCurrency.optInt("id")
                if (priceCurrency.has("name"))
                    price_currency_name = priceCurrency.optString("name")
            }
            if (price.has("text"))
                price_text = price.optString("text")
        }
        val category = json.optJSONObject("category")
        if (category != null) {
            if (category.has("id"))
                category_id = category.optInt("id")
            if (category.has("name"))
                category_name = category.optString("name")
            val categorySection = category.optJSONObject("section")
            if (categorySection != null) {
                if (categorySection.has("id"))
                    category_section_id = categorySection.optInt("id")
                if (categorySection.has("name"))
                    category_section_name = categorySection.optString("name")
            }
        }
        if (json.has("thumb_photo"))
            thumb_photo = json.optString("thumb_photo")
        if (json.has("date"))
            date = json.optLong("date")
        if (json.has("availability"))
            availability = json.optInt("availability")
        // Parsed photos are appended to the existing list, so parsing into an already filled item
        // adds to its photos instead of replacing them.
        val photoJson = json.optJSONArray("photos")
        if (photoJson != null) {
            val count = photoJson.length()
            for (i in 0 until count) {
                photos.add(Photo(photoJson.optJSONObject(i)))
            }
        }

        if (json.has("can_comment"))
            // Only the value 1 counts as true. 0, any other number, or a value that isn't numeric
            // gives false.
            can_comment = json.optInt("can_comment") == 1
        if (json.has("can_repost"))
            can_repost = json.optInt("can_repost") == 1
        val likesObject = json.optJSONObject("likes")
        if (likesObject != null) {
            if (likesObject.has("count"))
                likes_count = likesObject.optInt("count")
            // Unlike the other fields, user_likes is set whenever the likes object exists. A
            // missing user_likes key reads as 0 and clears it.
            user_likes = likesObject.optInt("user_likes") == 1
        }

        return this
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Market> = object : Parcelable.Creator<Market> {
            override fun createFromParcel(parcel: Parcel): Market {
                return Market(parcel)
            }

            // Returns an array of nulls of the requested size for the framework to fill when
            // reading typed arrays.
            override fun newArray(size: Int): Array<Market?> {
                return arrayOfNulls(size)
            }
        }
    }
}
