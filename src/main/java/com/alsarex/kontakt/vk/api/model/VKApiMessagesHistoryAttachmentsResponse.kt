/*
 * Builds a flat list of message-history attachments from a JSON reply and carries it between
 * Android components as a Parcelable. parse walks response.items, unwraps each item's attachment
 * by its type key and wraps six known kinds in the app's model classes before adding them to
 * items; count and nextFrom are read from the same response object. The parcel constructor must
 * read items, count and nextFrom in the same order that writeToParcel writes them, and CREATOR
 * routes Android's unparceling to that constructor.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.Audio
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Link
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Video
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKAttachments
import com.vk.sdk.api.model.VKList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/*======================================================================
 * Response with the attachments of a message history.
 * 
 *======================================================================
 */
class VKApiMessagesHistoryAttachmentsResponse(): VKApiModel() {
    /**
     * Only grows during parse: nothing here clears it, so parsing twice into the same object
     * appends the second batch after the first.
     */
    var items: VKList<VKAttachments.VKApiAttachment> = VKList<VKAttachments.VKApiAttachment>()
    var count: Int = 0
    /**
     * Stays null unless the response has a next_from key; it travels through the parcel as a
     * nullable string.
     */
    var nextFrom: String? = null

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(source: JSONObject): this() {
        // Delegates straight to parse, so a source without a response object yields an empty list,
        // zero count and null nextFrom.
        parse(source)
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    override fun parse(source: JSONObject): VKApiModel? {
        super.parse(source)
        val response: JSONObject? = source.optJSONObject("response")
        response?.let {
            val allItems: JSONArray? = response.optJSONArray("items")
            allItems?.let {
                for (i in 0 until allItems.length()) {
                    val item: JSONObject? = allItems.optJSONObject(i)
                    // Entries in items that are not objects make optJSONObject return null and are
                    // skipped without stopping the loop.
                    item?.let {
                        if (item.has("message_id")) {
                            val messageId = item.optInt("message_id")
                        }
                        val attachment: JSONObject? = item.optJSONObject("attachment")
                        if (attachment != null && attachment.has("type")) {
                            val type: String? = attachment.optString("type")

                            // The payload sits under a key equal to the type string, e.g.
                            // {"type":"photo","photo":{...}} yields the inner photo object; if
                            // that key is missing or is not an object, nothing is added.
                            val typeObj: JSONObject? = attachment.optJSONObject(type)
                            typeObj?.let {
                                // Only these six type strings add an entry; any other type falls
                                // through the when and is dropped, so items can end up shorter
                                // than the JSON array.
                                when (type) {
                                    "photo" -> items.add(Photo(typeObj))
                                    "audio" -> items.add(Audio(typeObj))
                                    "video" -> items.add(Video(typeObj))
                                    "doc" -> items.add(Doc(typeObj))
                                    "wall" -> items.add(Post(typeObj))
                                    "link" -> items.add(Link(typeObj))
                                }
                            }
                        }
                    }
                }
            }


            // The has checks keep the previous values when a key is absent, so on a fresh object
            // count stays 0 and nextFrom stays null.
            if (response.has("next_from"))
                nextFrom = response.optString("next_from")
            if (response.has("count"))
                count = response.optInt("count")
        }

        return this
    }

    /*======================================================================
     * Parcel
     *======================================================================
    */
    constructor(parcel: Parcel): this() {
        // If the parcel yields null, the current empty list is kept, so items is never null after
        // unparceling.
        items = parcel.readParcelable(VKList::class.java.classLoader) ?: items
        count = parcel.readInt()
        nextFrom = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here is the contract with the parcel constructor: items, then count, then
     * nextFrom.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(items, flags)
        dest.writeInt(count)
        dest.writeString(nextFrom)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<VKApiMessagesHistoryAttachmentsResponse> = object : Parcelable.Creator<VKApiMessagesHistoryAttachmentsResponse> {
            override fun createFromParcel(source: Parcel): VKApiMessagesHistoryAttachmentsResponse = VKApiMessagesHistoryAttachmentsResponse(source)
            override fun newArray(size: Int): Array<VKApiMessagesHistoryAttachmentsResponse> = Array(size) { VKApiMessagesHistoryAttachmentsResponse() }
        }
    }
}
