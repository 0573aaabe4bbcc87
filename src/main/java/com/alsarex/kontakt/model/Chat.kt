/*
 * Models a chat by extending the SDK chat model with its member list, admin, photo URLs,
 * left/kicked flags and push settings. It can be built from an API JSON object or from a Parcel.
 * The JSON constructor parses the nested users before it resolves the admin from them. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, after the
 * superclass's own fields. ChatPushSettings travels as a nested parcelable inside each Chat.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.VKApiChat
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONObject

class Chat : VKApiChat {
    var admin: User? = null
    var usersObjects: VKList<User> = VKList()
    var members_count: Int = 0
    var photo50: String? = null
    var photo100: String? = null
    var photo200: String? = null
    var left: Boolean = false
    var kicked: Boolean = false
    var pushSettings: ChatPushSettings? = null

    /**
     * Prefers the 100px URL, then 200, then 50, and is null only when none of the three was set.
     */
    val mediumPhoto: String?
        get() = photo100 ?: photo200 ?: photo50

    val photo: String?
        get() = photo100 ?: photo200 ?: photo50

    constructor() : super() {
    }

    constructor(jsonObject: JSONObject) : super() {
        // A missing push_settings object leaves pushSettings null rather than an instance with
        // defaults.
        pushSettings = if (jsonObject.optJSONObject("push_settings") != null)
            ChatPushSettings(jsonObject.optJSONObject("push_settings")) else null

        id = jsonObject.optInt("id")
        type = jsonObject.optString("type")
        title = jsonObject.optString("title")
        admin_id = jsonObject.optInt("admin_id")
        // Each has() guard leaves the field at its default (0, null or false) when the key is
        // absent.
        if (jsonObject.has("members_count"))
            members_count = jsonObject.optInt("members_count")
        if (jsonObject.has("photo_50"))
            photo50 = jsonObject.optString("photo_50")
        if (jsonObject.has("photo_100"))
            photo100 = jsonObject.optString("photo_100")
        if (jsonObject.has("photo_200"))
            photo200 = jsonObject.optString("photo_200")
        // The API sends these flags as integers, and only 1 counts as true, so 0 or 2 both give
        // false.
        if (jsonObject.has("left"))
            left = jsonObject.optInt("left") == 1
        if (jsonObject.has("kicked"))
            kicked = jsonObject.optInt("kicked") == 1
        val users = jsonObject.optJSONArray("users")
        var i = 0
        // A missing users array gives a length of 0, so the loop never runs and the null array is
        // never touched.
        val ln = users?.length() ?: 0
        while (i < ln) {
            val obj = users.optJSONObject(i)
            // Entries that aren't JSON objects are skipped instead of stopping the whole list.
            if (obj == null) {
                i++
                continue
            }
            usersObjects.add(User(obj))
            i++
        }
        // This lookup must follow the loop because it searches the freshly parsed members for the
        // id in admin_id.
        admin = usersObjects.getById(admin_id)
    }

    /**
     * Reads in the same order writeToParcel writes: the base fields via super, then three photos,
     * the count, users, the two flag bytes, admin and push settings.
     */
    constructor(parcel: Parcel) : super(parcel) {
        photo50 = parcel.readString()
        photo100 = parcel.readString()
        photo200 = parcel.readString()
        members_count = parcel.readInt()
        // A null list in the parcel falls back to the empty list created in the field initialiser,
        // so usersObjects stays non-null.
        usersObjects = parcel.readParcelable<VKList<User>>(VKList::class.java.classLoader) ?: usersObjects
        left = parcel.readByte().toInt() != 0
        kicked = parcel.readByte().toInt() != 0
        admin = parcel.readParcelable<User>(User::class.java.classLoader)
        pushSettings = parcel.readParcelable<ChatPushSettings>(ChatPushSettings::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        super.writeToParcel(parcel, i)
        parcel.writeString(photo50)
        parcel.writeString(photo100)
        parcel.writeString(photo200)
        parcel.writeInt(members_count)
        parcel.writeParcelable(usersObjects, i)
        // Each boolean is one byte, 1 or 0, and any non-zero byte is read back as true.
        parcel.writeByte((if (left) 1 else 0).toByte())
        parcel.writeByte((if (kicked) 1 else 0).toByte())
        parcel.writeParcelable(admin, i)
        parcel.writeParcelable(pushSettings, i)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Holds per-chat notification settings: disabled_until as a long that stays 0 when absent, and
     * whether sound is on.
     */
    class ChatPushSettings : VKApiModel {
        var disabled_until: Long = 0
        var sound: Boolean = false

        constructor() {}

        constructor(jsonObject: JSONObject) : super() {
            if (jsonObject.has("disabled_until"))
                disabled_until = jsonObject.optLong("disabled_until")
            if (jsonObject.has("sound"))
                sound = jsonObject.optBoolean("sound")
        }

        /**
         * Must mirror writeToParcel below, reading a long followed by one byte for sound.
         */
        constructor(parcel: Parcel) {
            disabled_until = parcel.readLong()
            sound = parcel.readByte().toInt() != 0
        }

        override fun writeToParcel(parcel: Parcel, i: Int) {
            parcel.writeLong(disabled_until)
            parcel.writeByte((if (sound) 1 else 0).toByte())
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<ChatPushSettings> = object : Parcelable.Creator<ChatPushSettings> {
                override fun createFromParcel(parcel: Parcel): ChatPushSettings {
                    return ChatPushSettings(parcel)
                }

                override fun newArray(size: Int): Array<ChatPushSettings> {
                    // Fills the array with empty instances rather than nulls, as the non-null
                    // element type requires.
                    return Array(size) { ChatPushSettings() }
                }
            }
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Chat> = object : Parcelable.Creator<Chat> {
            override fun createFromParcel(parcel: Parcel): Chat {
                return Chat(parcel)
            }

            override fun newArray(size: Int): Array<Chat> {
                // Like the nested creator, this fills the array with empty Chat instances, not
                // nulls.
                return Array(size) { Chat() }
            }
        }
    }
}
