/*
 * Models a market item attachment that can be built empty, filled from JSON by parse, or rebuilt
 * from a Parcel. parse reads flat values with org.json's opt defaults, builds the nested Category,
 * Section, Price and Currency data classes, and appends album ids and photos to the existing
 * lists. writeToParcel and the Parcel constructor must handle fields in the same order, because
 * Parcel data is positional. Counters left unset by JSON keep UNDEFINED_VALUE. toAttachmentString
 * joins the type, owner and id into one token.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.VKAttachments
import com.vk.sdk.api.model.VKList

import lists.ListUtils

import java.util.ArrayList

import kotlinx.parcelize.Parcelize

import org.json.JSONObject

class Product : VKAttachments.VKApiAttachment, Parcelable {

    var productId: Int = 0
    /** Идентификатор владельца товара.*/
    var owner_id: Int = 0
    /** Доступность для покупки*/
    var availability: Int = 0
    var category: Category = Category()
    var description: String = ""
    var price: Price = Price()
    var thumb_photo: String = ""
    var title: String = ""
    var date: Long = 0
    var external_id: String = ""
    var isFavorite: Boolean = false
    var albumsIds = ArrayList<Int>()
    var photos: VKList<Photo> = VKList()

    /**
     * These start at UNDEFINED_VALUE (-1), so a key missing from JSON stays distinguishable from a
     * real 0. likes_count, user_likes and reposts_count change only when their parent JSON object
     * is present.
     */
    var can_comment = UNDEFINED_VALUE
    var can_repost = UNDEFINED_VALUE
    var likes_count = UNDEFINED_VALUE
    var user_likes = UNDEFINED_VALUE
    var reposts_count = UNDEFINED_VALUE
    /** Ссылка на товар*/
    var url: String = ""

    var views_count: Int = 0

    constructor()

    /**
     * Defaults from the property initialisers apply first, then parse overwrites them.
     */
    constructor(jsonObject: JSONObject) {
        parse(jsonObject)
    }

    /**
     * Reads values in exactly the order writeToParcel writes them. A field added to or moved in
     * one method must match in the other, or every later read gets shifted data.
     */
    constructor(parcel: Parcel) {
        productId = parcel.readInt()
        owner_id = parcel.readInt()
        availability = parcel.readInt()
        // category is non-null in Kotlin, so writeToParcel never writes null here.
        category = parcel.readParcelable(Category::class.java.classLoader)!!
        description = parcel.readString() ?: ""
        price = parcel.readParcelable(Price::class.java.classLoader)!!
        thumb_photo = parcel.readString() ?: ""
        title = parcel.readString() ?: ""
        date = parcel.readLong()
        external_id = parcel.readString() ?: ""
        // The flag is stored as one byte: 1 for true, 0 for false.
        isFavorite = parcel.readByte() != 0.toByte()
        albumsIds = parcel.readArrayList(ArrayList::class.java.classLoader) as ArrayList<Int>
        // If the Parcel holds null, the empty list from the initialiser is kept.
        photos = parcel.readParcelable(VKList::class.java.classLoader) ?: photos

        can_comment = parcel.readInt()
        can_repost = parcel.readInt()
        likes_count = parcel.readInt()
        user_likes = parcel.readInt()
        reposts_count = parcel.readInt()
        url = parcel.readString() ?: ""
        views_count = parcel.readInt()
    }

    /**
     * Missing keys give 0 or "" through optInt and optString. category and price are replaced only
     * when their keys exist. getJSONObject, getInt and getBoolean throw JSONException on a wrong
     * type or a missing inner key. albumsIds and photos are appended to, so a second parse on the
     * same instance adds duplicates. The method returns this.
     */
    override fun parse(jsonObject: JSONObject): Product {
        fields = jsonObject
        productId = jsonObject.optInt("id")
        owner_id = jsonObject.optInt("owner_id")
        availability = jsonObject.optInt("availability")
        if (jsonObject.has("category")) {
            val categoryObject = jsonObject.getJSONObject("category")
            val categoryId = categoryObject.optInt("id")
            val categoryName = categoryObject.optString("name")
            val section = if (categoryObject.has("section")) {
                val sectionObject = categoryObject.getJSONObject("section")
                val sectionId = sectionObject.optInt("id")
                val sectionName = sectionObject.optString("name")
                Section(sectionId, sectionName)
            } else { Section() }
            category = Category(categoryId, categoryName, section)
        }
        description = jsonObject.optString("description")
        if (jsonObject.has("price")) {
            val priceObject = jsonObject.getJSONObject("price")
            val amount = priceObject.optString("amount")
            // The "text" string goes into Price.text, the third constructor argument.
            val oldAmount = priceObject.optString("text")
            val currency = if (priceObject.has("currency")) {
                val currencyObject = priceObject.getJSONObject("currency")
                val currencyId = currencyObject.optInt("id")
                val currencyName = currencyObject.optString("name")
                Currency(currencyId, currencyName)
            } else { Currency() }
            price = Price(amount, currency, oldAmount)
        }
        thumb_photo = jsonObject.optString("thumb_photo")
        title = jsonObject.optString("title")
        date = jsonObject.optLong("date")
        external_id = jsonObject.optString("external_id")
        // isFavorite stays false unless the key is present.
        if (jsonObject.has("is_favorite")) {
            isFavorite = jsonObject.getBoolean("is_favorite")
        }
        if (jsonObject.has("albums_ids")) {
            val jsonArray = jsonObject.getJSONArray("albums_ids")
            for (i in 0 until jsonArray.length()) {
                albumsIds.add(jsonArray.optInt(i))
            }
        }

        can_comment = jsonObject.optInt("can_comment", UNDEFINED_VALUE)
        can_repost = jsonObject.optInt("can_repost", UNDEFINED_VALUE)
        url = jsonObject.optString("url")
        // If "likes" lacks user_likes or count, getInt throws and parsing stops.
        if (jsonObject.has("likes")) {
            val jsonObjectLikes = jsonObject.getJSONObject("likes")
            user_likes = jsonObjectLikes.getInt("user_likes")
            likes_count = jsonObjectLikes.getInt("count")
        }
        if (jsonObject.has("photos")) {
            val jsonArray = jsonObject.getJSONArray("photos")
            for (i in 0 until jsonArray.length()) {
                photos.add(Photo(jsonArray.getJSONObject(i)))
            }
        }
        if (jsonObject.has("reposts")) {
            reposts_count = jsonObject.getJSONObject("reposts").getInt("count")
        }
        // views_count defaults to 0, not UNDEFINED_VALUE like the other counters.
        views_count = jsonObject.optInt("views_count")

        return this
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun getId(): Int {
        return productId
    }

    override fun getType(): String {
        return "market"
    }

    /**
     * For example, owner_id -5 and productId 12 give "market-5_12".
     */
    override fun toAttachmentString(): CharSequence {
        return "market${owner_id}_${getId()}"
    }

    /**
     * The write order mirrors the Parcel constructor field for field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(productId)
        parcel.writeInt(owner_id)
        parcel.writeInt(availability)
        parcel.writeParcelable(category, flags)
        parcel.writeString(description)
        parcel.writeParcelable(price, flags)
        parcel.writeString(thumb_photo)
        parcel.writeString(title)
        parcel.writeLong(date)
        parcel.writeString(external_id)
        parcel.writeByte(if (isFavorite) 1 else 0)
        // Written through ListUtils.toList and read back with readArrayList.
        parcel.writeList(ListUtils.toList(albumsIds))
        parcel.writeParcelable(photos, flags)

        parcel.writeInt(can_comment)
        parcel.writeInt(can_repost)
        parcel.writeInt(likes_count)
        parcel.writeInt(user_likes)
        parcel.writeInt(reposts_count)
        parcel.writeString(url)

        parcel.writeInt(views_count)
    }

    companion object {
        const val UNDEFINED_VALUE = -1
        /**
         * Android uses this to rebuild instances through the Parcel constructor.
         */
        @JvmField val CREATOR: Parcelable.Creator<Product> = object : Parcelable.Creator<Product> {
            override fun createFromParcel(parcel: Parcel): Product {
                return Product(parcel)
            }

            override fun newArray(size: Int): Array<Product?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The Parcelize plugin generates parceling for these nested types. Price is filled from the
     * "price" object.
     */
    @Parcelize
    data class Price(
            val amount: String = "",
            val currency: Currency = Currency(),
            val text: String = "") : Parcelable

    @Parcelize
    data class Category(
            val id: Int = 0,
            val name: String = "",
            val section: Section = Section()) : Parcelable

    @Parcelize
    data class Currency(
            val id: Int = 0,
            val name: String = "") : Parcelable

    @Parcelize
    data class Section(
            val id: Int = 0,
            val name: String = "") : Parcelable

}
