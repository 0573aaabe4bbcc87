/*
 * Models a market album that can be built from API JSON and passed between Android components as a
 * Parcelable. It can optionally resolve its owner from preloaded profile and group maps. JSON goes
 * through parse, which only overwrites fields whose keys are present. The Parcel constructor and
 * writeToParcel must keep the same field order, and CREATOR rebuilds instances through the Parcel
 * constructor.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKApiOwner
import java.util.HashMap
import org.json.JSONObject

class MarketAlbum() : VKApiModel(), Identifiable {

    var title: String = ""

    var album_id: Int = 0

    var owner_id: Int = 0

    var owner: VKApiOwner? = null

    var photo: Photo? = null

    var count: Int = 0

    var updated_time: Long = 0

    override fun getId(): Int = album_id

    /**
     * Fields are read in exactly the order writeToParcel writes them, and a null title keeps the
     * empty default.
     */
    constructor(source: Parcel) : this() {
        album_id = source.readInt()
        owner_id = source.readInt()
        owner = source.readParcelable(VKApiOwner::class.java.classLoader)
        title = source.readString() ?: title
        photo = source.readParcelable(Photo::class.java.classLoader)
        count = source.readInt()
        updated_time = source.readLong()
    }

    /**
     * Delegates to the JSON constructor first so that owner_id is already set. A positive id is
     * looked up in profiles, otherwise the negated id is looked up in groups, so -42 reads
     * groups[42]. A missing entry leaves owner null.
     */
    constructor(from: JSONObject, profiles: HashMap<Int, User>, groups: HashMap<Int, Group>) : this(from) {
        owner = if (owner_id > 0) profiles[owner_id] else groups[-owner_id]
    }

    constructor(from: JSONObject) : this() {
        fields = from
        parse(from)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(album_id)
        dest.writeInt(owner_id)
        dest.writeParcelable(owner, flags)
        dest.writeString(title)
        dest.writeParcelable(photo, flags)
        dest.writeInt(count)
        dest.writeLong(updated_time)
    }

    /**
     * Absent keys leave the current values, and a photo that is not a JSON object is ignored.
     * Returns this so calls can be chained.
     */
    override fun parse(source: JSONObject): MarketAlbum {
        if (source.has("id")) {
            album_id = source.optInt("id")
        }
        if (source.has("owner_id")) {
            owner_id = source.optInt("owner_id")
        }
        if (source.has("title")) {
            title = source.optString("title")
        }
        if (source.has("photo")) {
            val photoJson = source.optJSONObject("photo")
            if (photoJson != null) {
                photo = Photo(photoJson)
            }
        }
        if (source.has("count")) {
            count = source.optInt("count")
        }
        if (source.has("updated_time")) {
            updated_time = source.optLong("updated_time")
        }
        return this
    }

    companion object {
        @JvmField var CREATOR: Parcelable.Creator<MarketAlbum> = object : Parcelable.Creator<MarketAlbum> {
            override fun createFromParcel(source: Parcel): MarketAlbum {
                return MarketAlbum(source)
            }

            override fun newArray(size: Int): Array<MarketAlbum?> {
                return arrayOfNulls(size)
            }
        }
    }
}
