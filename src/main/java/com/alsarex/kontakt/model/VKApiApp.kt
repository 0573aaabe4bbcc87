/*
 * Holds the fields of one app record and carries them across Android Parcels. writeToParcel writes
 * the fields in a fixed sequence, and the Parcel constructor reads them back in that same
 * sequence, so the two must change together whenever a field is added, removed or moved. Booleans
 * travel as a single byte of 1 or 0. Nullable strings pass through as they are, while non-null
 * strings fall back to an empty or default value when the parcel yields null. The CREATOR
 * companion rebuilds instances from a parcel.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import org.json.JSONObject

/**
 * Satisfies Identifiable through getId, which returns appId.
 */
class VKApiApp : VKApiModel, Identifiable {
    var appId: Int = 0

    var title: String = ""

    var icon_278: String? = null

    var icon_139: String? = null

    var icon_150: String? = null

    var icon_75: String? = null

    var banner_560: String? = null

    var banner_1120: String? = null

    var appType: String = ""

    var section: String = ""

    var author_url: String = ""

    var author_id: Int = 0

    var author_group: Int = 0

    var members_count: Int = 0

    var published_date: Long = 0

    var catalog_position: Int = 0

    var international: Boolean = false

    /**
     * Defaults to -1 rather than 0, unlike most of the other Int fields. screen_orientation does
     * the same.
     */
    var leaderboard_type: Int = -1

    var genre_id: Int = 0

    var genre: String? = null

    var platform_id: Int = 0

    var is_in_catalog: Boolean = false

    var installed: Boolean = false

    var screen_orientation: Int = -1

    var description: String = ""

    var screen_name: String = ""

    var icon_16: String? = null

    var screenshots: VKList<Photo> = VKList()

    var friends: ArrayList<Int> = ArrayList()

    var push_enabled: Boolean = false

    override fun getId(): Int {
        return this.appId
    }

    /**
     * This no-arg constructor runs the field initializers. The other constructors and newArray
     * rely on it.
     */
    constructor() {}

    constructor(jsonObject: JSONObject, profiles: HashMap<Int, User>, groups: HashMap<Int, Group>) : this()

    /**
     * Reads must follow writeToParcel exactly. For example, swapping the reads of genre_id and
     * platform_id would put each value in the other's field.
     */
    constructor(parcel: Parcel) : this() {
        appId = parcel.readInt()
        title = parcel.readString() ?: ""
        icon_278 = parcel.readString()
        icon_139 = parcel.readString()
        icon_150 = parcel.readString()
        icon_75 = parcel.readString()
        banner_560 = parcel.readString()
        banner_1120 = parcel.readString()
        appType = parcel.readString() ?: ""
        section = parcel.readString() ?: ""
        author_url = parcel.readString() ?: ""
        author_id = parcel.readInt()
        author_group = parcel.readInt()
        members_count = parcel.readInt()
        published_date = parcel.readLong()
        catalog_position = parcel.readInt()
        // Any non-zero byte is true, which matches the 1 or 0 written for this field.
        international = parcel.readByte() != 0.toByte()
        leaderboard_type = parcel.readInt()
        genre_id = parcel.readInt()
        genre = parcel.readString()
        platform_id = parcel.readInt()
        is_in_catalog = parcel.readByte() != 0.toByte()
        installed = parcel.readByte() != 0.toByte()
        screen_orientation = parcel.readInt()
        // If the parcel yields null, the field keeps the empty string set by its initializer.
        description = parcel.readString() ?: description
        screen_name = parcel.readString() ?: screen_name
        icon_16 = parcel.readString()
        // Uses VKList's class loader to resolve the parceled list class. A null result keeps the
        // empty list created by the initializer.
        screenshots = parcel.readParcelable<VKList<Photo>>(VKList::class.java.classLoader) ?: screenshots
        push_enabled = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(appId)
        dest.writeString(title)
        dest.writeString(icon_278)
        dest.writeString(icon_139)
        dest.writeString(icon_150)
        dest.writeString(icon_75)
        dest.writeString(banner_560)
        dest.writeString(banner_1120)
        dest.writeString(appType)
        dest.writeString(section)
        dest.writeString(author_url)
        dest.writeInt(author_id)
        dest.writeInt(author_group)
        dest.writeInt(members_count)
        dest.writeLong(published_date)
        dest.writeInt(catalog_position)
        dest.writeByte((if (international) 1 else 0).toByte())
        dest.writeInt(leaderboard_type)
        dest.writeInt(genre_id)
        dest.writeString(genre)
        dest.writeInt(platform_id)
        dest.writeByte((if (is_in_catalog) 1 else 0).toByte())
        dest.writeByte((if (installed) 1 else 0).toByte())
        dest.writeInt(screen_orientation)
        dest.writeString(description)
        dest.writeString(screen_name)
        dest.writeString(icon_16)
        // writeParcelable records the list's class along with its contents, which lets
        // readParcelable recreate the list on the other side.
        dest.writeParcelable(screenshots, flags)
        dest.writeByte((if (push_enabled) 1 else 0).toByte())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<VKApiApp> = object : Parcelable.Creator<VKApiApp> {
            override fun createFromParcel(`in`: Parcel): VKApiApp {
                return VKApiApp(`in`)
            }

            override fun newArray(size: Int): Array<VKApiApp> {
                // Fills the array with fresh empty instances, so no slot is ever null.
                return Array(size) { VKApiApp() }
            }
        }
    }
}
