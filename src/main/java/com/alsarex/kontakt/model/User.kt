/*
 * Models a VK user on top of the SDK's full user type, adding fields the SDK does not read, Parcel
 * support and display helpers for photos, online status, relationship and birthday. The JSON
 * constructor runs the SDK parse first and then reads the extra keys, defaulting each to the
 * current value. It also keeps each school's and relative's raw JSON in its fields, which the
 * extension properties at the top read back. writeToParcel and the Parcel constructor must handle
 * the same fields in the same order.
 */
package com.alsarex.kontakt.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import api.APIManager
import app.util.AppUtils
import app.util.DateCalculator
import com.alsarex.kontakt.R
import com.vk.sdk.api.model.VKApiSchool
import com.vk.sdk.api.model.VKApiUserFull
import com.vk.sdk.api.model.VKList
import org.json.JSONObject

// The SDK's Relative and VKApiSchool don't read these keys; User's parse keeps each item's JSON in fields.
val VKApiUserFull.Relative.type: String
    get() = fields?.optString("type") ?: ""

/**
 * Reads "type" from the school's raw JSON; yields 0 when fields is null, which happens for schools
 * not attached by User's JSON constructor.
 */
val VKApiSchool.type: Int
    get() = fields?.optInt("type") ?: 0

/**
 * Same source as type, falling back to an empty string.
 */
val VKApiSchool.typeStr: String
    get() = fields?.optString("type_str") ?: ""

/**
 * Parsed from the API through the JSONObject constructor and passed between components through the
 * Parcel constructor and CREATOR.
 */
open class User : VKApiUserFull {
    /**
     * Not parsed and not written to the parcel, so a copy rebuilt from a Parcel always starts as
     * false.
     */
    var isUnreadFriendRequest = false

    /**
     * Expects bdate as day.month.year; with no year it returns -1. For "5.3.1990" it passes day 5,
     * month 2 (zero-based) and year 1990 to DateCalculator. A part that is not an integer makes
     * parseInt throw.
     */
    val age: Int
        get() {
            val dateParts = bdate.split(".")
            if (dateParts.size < 2)
                return -1

            val day = Integer.parseInt(dateParts[0])
            val month = Integer.parseInt(dateParts[1]) - 1
            var year = -1
            if (dateParts.size > 2)
                year = Integer.parseInt(dateParts[2])

            return if (year < 0) -1 else DateCalculator.getAgeInYears(day, month, year)
        }

    /**
     * Prefers the 400 original, then 100, then max original, then 200.
     */
    val bannedPhoto: String
        get() = photo_400_orig ?: (photo_100 ?: (photo_max_orig ?: photo_200))

    /**
     * Tries the largest sizes first and falls back step by step down to photo_50.
     */
    val largePhoto: String
        get() = photo_max_orig ?: (photo_max ?: (photo_400_orig ?: (photo_200_orig ?: (photo_200 ?: (photo_100 ?: photo_50)))))

    /**
     * Starts at the 200 sizes, then tries larger ones before the 100 and 50 sizes.
     */
    val mediumPhoto: String
        get() = photo_200 ?: (photo_200_orig ?: (photo_max ?: (photo_400_orig ?: (photo_max_orig ?: (photo_100 ?: photo_50)))))

    /**
     * TextUtils.isEmpty is true for null as well as "", so both give '#'.
     */
    val firstLetterFirstName: Char
        get() = if (!TextUtils.isEmpty(first_name)) first_name[0] else '#'

    val firstLetterLastName: Char
        get() = if (!TextUtils.isEmpty(last_name)) last_name[0] else '#'

    /**
     * Stays -1 when the JSON has no friend_status key.
     */
    var friend_status = -1
    var deactivated: String? = null
    var is_hidden_from_feed: Boolean = false
    var is_friend = false
    var is_favorite = false
    var platform: Int = 0
    var status: String = ""
    var home_town: String = ""
    var music: String = ""
    /**
     * Built by relative() from "relation_partner", because the SDK cannot create a Relative
     * itself.
     */
    var relationPartner: VKApiUserFull.Relative? = null


    /**
     * Chat info favours the larger 200 original; photoForChat below favours the small sizes.
     */
    val photoForChatInfo: String
        get() = photo_200_orig ?: (photo_100 ?: photo_50)

    val photoForChat: String
        get() = photo_100 ?: (photo_50 ?: photo_200_orig)

    private val isFemale: Boolean
        get() = sex == SEX_FEMALE

    var invited_by = 0

    /**
     * Set together with the four crop coordinates from the "crop_photo" object; all stay 0 or null
     * when it is absent.
     */
    var crop_photo: Photo? = null

    var cropX = 0
    var cropY = 0
    var cropX2 = 0
    var cropY2 = 0

    var is_closed = false

    var can_access_closed = false

    /**
     * Starts at photo_100 and ends at the max original as the last resort.
     */
    val smallPhoto: String
        get() = photo_100 ?: (photo_200 ?: (photo_200_orig ?: (photo_max ?: (photo_400_orig ?: (photo_50 ?: photo_max_orig)))))

    /**
     * Used by CREATOR.newArray to fill arrays with empty users.
     */
    constructor() : super()

    constructor(id: Int, firstName: String, lastName: String) {
        this.id = id
        this.first_name = firstName
        this.last_name = lastName
    }

    /**
     * Each extra key is read with the field's current value as its default, so a missing key keeps
     * the initializer's value.
     */
    constructor(from: JSONObject) : super() {
        super.parse(from)
        photo_200_orig = from.optString("photo_200_orig", photo_200_orig)
        friend_status = from.optInt("friend_status", friend_status)
        // The API sends these flags as integers; only 1 becomes true.
        is_hidden_from_feed = from.optInt("is_hidden_from_feed", if (is_hidden_from_feed) 1 else 0) == 1
        is_friend = from.optInt("is_friend", if (is_friend) 1 else 0) == 1
        is_favorite = from.optInt("is_favorite", if (is_favorite) 1 else 0) == 1
        deactivated = from.optString("deactivated", deactivated)
        status = from.optString("status", status)
        home_town = from.optString("home_town", home_town)
        music = from.optString("music", music)
        from.optJSONObject("relation_partner")?.let { relationPartner = relative(it) }
        // The SDK can't instantiate Relative by reflection, so its parse leaves relatives empty.
        from.optJSONArray("relatives")?.let {
            relatives = VKList()
            for (i in 0 until it.length()) it.optJSONObject(i)?.let { r -> relatives.add(relative(r)) }
        }
        from.optJSONArray("schools")?.let {
            // Pairs the i-th JSON object with the i-th parsed school by index; when the array is
            // shorter, optJSONObject gives null and the extension properties return their
            // defaults.
            schools?.forEachIndexed { i, school -> school.fields = it.optJSONObject(i) }
        }

        val onlineInfo = from.optJSONObject("last_seen")
        if (onlineInfo != null) {
            platform = onlineInfo.optInt("platform", platform)
        }

        // Unlike the other keys, a missing invited_by resets to 0 rather than keeping the current
        // value.
        invited_by = from.optInt("invited_by")
        // These two arrive as JSON booleans, not as 1/0 integers.
        is_closed = from.optBoolean("is_closed", is_closed)
        can_access_closed = from.optBoolean("can_access_closed", can_access_closed)

        val crop = from.optJSONObject("crop_photo")
        if (crop != null) {
            val cropPhoto = crop.optJSONObject("photo")
            if (cropPhoto != null) {
                crop_photo = Photo(cropPhoto)
            }

            val coords = crop.optJSONObject("crop")
            if (coords != null) {
                cropX = coords.optInt("x", cropX)
                cropY = coords.optInt("y", cropY)
                cropX2 = coords.optInt("x2", cropX2)
                cropY2 = coords.optInt("y2", cropY2)
            }
        }

    }

    /**
     * True only when the id equals the id that APIManager reports for the logged-in account.
     */
    fun isMe(): Boolean {
        return APIManager.getUserId() == id
    }

    /**
     * Mobile-online always adds a platform suffix, using the mobile label when the platform is
     * unknown. Plain online gets no suffix. Offline shows last_seen, turned into milliseconds when
     * needed: 1600000000 is below 10^12, so it becomes 1600000000000. With a timestamp of 0 or
     * less, only the platform suffix (possibly empty) is returned.
     */
    fun onlineOrLastSeenString(context: Context): String {
        var res: String
        if (online_mobile) {
            res = context.getString(R.string.online)
            res += platformString(context, true)
        } else if (online) {
            res = context.getString(R.string.online)
        } else {
            var timestamp = last_seen
            // Values below 10^12 are treated as seconds
            if (timestamp < 1000000000000L) {
                timestamp *= 1000L
            }

            res = if (timestamp <= 0) "" else {
                val female = isFemale
                (if (female) context.getString(R.string.was_text_f) else context.getString(R.string.was_text_m)) + " " + AppUtils.formatDateTime(context, timestamp)
            }
            res += platformString(context, false)
        }

        return res
    }

    /**
     * For an unknown platform code, inParentheses chooses between the mobile label and an empty
     * string.
     */
    private fun platformString(context: Context, inParentheses: Boolean = false): String {
        val verbMobile = context.getString(R.string.mobile_text)

        return when (platform) {
            PLATFORM_ANDROID -> " (Android)"
            PLATFORM_IPAD -> " (iPad)"
            PLATFORM_IPHONE -> " (iPhone)"
            PLATFORM_MOBILE -> " ($verbMobile)"
            PLATFORM_WINDOWS -> " (Windows 8)"
            PLATFORM_WINPHONE -> " (Windows Phone)"
            else -> if (inParentheses) " ($verbMobile)" else ""
        }

    }

    /**
     * Names this user's partner, so a female user gets the male partner word (groom, boyfriend,
     * husband) and vice versa. Only relation codes 2, 3, 4 and 7 give text; any other code gives
     * "".
     */
    fun getRelationForPartner(context: Context): String {
        val female = isFemale
        var resRelation = ""
        when (relation) {
            7 -> resRelation = context.resources.getString(if (female) R.string.loved_one_f else R.string.loved_one_m)
            3 -> resRelation = context.resources.getString(if (female) R.string.groom else R.string.bride)
            2 -> resRelation = context.resources.getString(if (female) R.string.boyfriend else R.string.girlfriend)
            4 -> resRelation = context.resources.getString(if (female) R.string.husband else R.string.wife)
        }

        return resRelation
    }

    /**
     * Returns null when bdate lacks a day and month or lacks a year. Returns "" when day is not
     * positive or the months array is missing. "5.3.1990" becomes "5 " + months[2] + " 1990", so
     * the months array must cover the parsed month index.
     */
    fun getBirthday(context: Context): String? {
        val dateParts = bdate.split(".")
        if (dateParts.size < 2) return null

        val day = Integer.parseInt(dateParts[0])
        val month = Integer.parseInt(dateParts[1]) - 1
        var year = -1
        if (dateParts.size > 2) year = Integer.parseInt(dateParts[2])

        if (year < 0) return null

        val res = context.resources
        var months: Array<String>? = null
        if (res != null) {
            months = res.getStringArray(R.array.months)
        }
        var bDay = ""
        if (day > 0 && month >= 0 && months != null) {
            bDay = "$day ${months[month]}"
            if (year > 0) bDay += " $year"
        }

        return bDay
    }

    /**
     * Maps relation codes 1 to 7 to localized text, using gendered forms where they exist; 0 or
     * any other code yields "".
     */
    fun relation(context: Context): String {
        val female = isFemale
        var resRelation = ""
        when (relation) {
            1 -> resRelation = context.resources.getString(if (female) R.string.not_married_f else R.string.not_married_m)
            2 -> resRelation = context.resources.getString(if (female) R.string.have_a_boyfriend else R.string.have_a_girlfriend)
            3 -> resRelation = context.resources.getString(if (female) R.string.engaged_f else R.string.engaged_m)
            4 -> resRelation = context.resources.getString(if (female) R.string.married_f else R.string.married_m)
            6 -> resRelation = context.resources.getString(R.string.actively_searcing)
            7 -> resRelation = context.resources.getString(if (female) R.string.in_love_f else R.string.in_love_m)
            5 -> resRelation = context.resources.getString(R.string.complicated)
            else -> {
            }
        }

        return resRelation
    }

    /**
     * The space is always included, so a user with no names gives " ".
     */
    fun fullName(): String {
        return (if (!TextUtils.isEmpty(first_name)) first_name else "") + " " + if (!TextUtils.isEmpty(last_name)) last_name else ""
    }

    /**
     * One-based, unlike age and getBirthday, which subtract 1: "5.3" gives 3, and fewer than two
     * parts gives -1.
     */
    val month: Int
        get() {
            val dateParts = bdate.split(".")
            return if (dateParts.size < 2) -1 else Integer.parseInt(dateParts[1])
        }

    /**
     * Nests last_seen under "time" to match the API's shape and writes booleans as 1/0. With
     * org.json, put with a null value removes the key, so missing photos are left out.
     */
    fun toSimpleJsonObject(): JSONObject {
        val res = JSONObject()
        res.put("id", id)
        val lastSeen = JSONObject()
        lastSeen.put("time", last_seen)
        res.put("last_seen", lastSeen)
        res.put("first_name", first_name)
        res.put("last_name", last_name)
        res.put("online", if (online) 1 else 0)
        res.put("online_mobile", if (online_mobile) 1 else 0)
        res.put("photo_50", photo_50)
        res.put("photo_100", photo_100)
        res.put("photo_200", photo_200)
        res.put("photo_400_orig", photo_400_orig)
        res.put("photo_max", photo_max)
        res.put("photo_max_orig", photo_max_orig)
        res.put("photo_big", photo_big)
        return res
    }

    /**
     * Female users get the last entry; male or unspecified users get the first. An empty array
     * makes first() and last() throw.
     */
    fun verbAccordingToSex(verbsArray: Array<String>): String {
        return if (isFemale) verbsArray.last() else verbsArray.first()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The base class writes first; the Parcel constructor reads these fields back in exactly this
     * order, so any new field must be added at the same position in both. Booleans travel as
     * single bytes.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(this.friend_status)
        dest.writeString(this.deactivated)
        dest.writeByte((if (this.is_hidden_from_feed) 1 else 0).toByte())
        dest.writeByte((if (this.is_friend) 1 else 0).toByte())
        dest.writeInt(this.platform)
        dest.writeInt(this.invited_by)
        dest.writeParcelable(this.crop_photo, flags)
        dest.writeInt(this.cropX)
        dest.writeInt(this.cropY)
        dest.writeInt(this.cropX2)
        dest.writeInt(this.cropY2)
        dest.writeString(this.status)
        dest.writeString(this.home_town)
        dest.writeString(this.music)
        dest.writeParcelable(this.relationPartner, flags)
        dest.writeByte((if (this.is_favorite) 1 else 0).toByte())
        dest.writeByte((if (this.is_closed) 1 else 0).toByte())
        dest.writeByte((if (this.can_access_closed) 1 else 0).toByte())
    }

    /**
     * Null strings for status, home_town and music become "" to keep those fields non-null;
     * deactivated may stay null.
     */
    constructor(`in`: Parcel) : super(`in`) {
        this.friend_status = `in`.readInt()
        this.deactivated = `in`.readString()
        this.is_hidden_from_feed = `in`.readByte().toInt() != 0
        this.is_friend = `in`.readByte().toInt() != 0
        this.platform = `in`.readInt()
        this.invited_by = `in`.readInt()
        // Nested parcelables need the class loader of their own type to be rebuilt.
        this.crop_photo = `in`.readParcelable(Photo::class.java.classLoader)
        this.cropX = `in`.readInt()
        this.cropY = `in`.readInt()
        this.cropX2 = `in`.readInt()
        this.cropY2 = `in`.readInt()
        this.status = `in`.readString() ?: ""
        this.home_town = `in`.readString() ?: ""
        this.music = `in`.readString() ?: ""
        this.relationPartner = `in`.readParcelable(VKApiUserFull.Relative::class.java.classLoader)
        this.is_favorite = `in`.readByte().toInt() != 0
        this.is_closed = `in`.readByte().toInt() != 0
        this.can_access_closed = `in`.readByte().toInt() != 0
    }

    companion object {
        private const val SEX_FEMALE = 1
        private const val SEX_MALE = 2
        /**
         * Codes as sent in last_seen.platform and matched by platformString.
         */
        private const val PLATFORM_ANDROID = 4
        private const val PLATFORM_IPAD = 3
        private const val PLATFORM_IPHONE = 2
        private const val PLATFORM_MOBILE = 1
        private const val PLATFORM_WINDOWS = 6
        private const val PLATFORM_WINPHONE = 5

        /**
         * Relative has only a private constructor, so it is made through its CREATOR from a
         * parcel (id, then name), then parsed.
         */
        private fun relative(json: JSONObject): VKApiUserFull.Relative {
            val parcel = Parcel.obtain()
            parcel.writeInt(0)
            parcel.writeString(null)
            // Rewinds so that the CREATOR reads the id and name just written, not from the end of
            // the parcel.
            parcel.setDataPosition(0)
            val relative = VKApiUserFull.Relative.CREATOR.createFromParcel(parcel)
            parcel.recycle()
            relative.parse(json)
            // Keeps the raw JSON so the Relative.type extension can read "type", which the parse
            // does not store.
            relative.fields = json
            return relative
        }

        @JvmField
        val CREATOR: Parcelable.Creator<User> = object : Parcelable.Creator<User> {
            override fun createFromParcel(source: Parcel): User {
                return User(source)
            }

            override fun newArray(size: Int): Array<User> {
                return Array(size) { User() }
            }
        }
    }
}
