/*
 * Models one messaging conversation as a tree of nested models, each of which can be built from a
 * JSON object or from an Android Parcel and written back to a Parcel. The top-level JSON
 * constructor picks out sub-objects and passes them to the nested JSON constructors. ChatSettings
 * in turn builds a PhotoChat and a PinnedMessage, and the payload value is handed down to the
 * PinnedMessage. In every JSON constructor a field is set only when its key is present, so missing
 * keys leave the defaults (0, false, null, an empty string or an empty list). Every Parcel
 * constructor must read exactly the sequence of types that its writeToParcel writes, or all later
 * fields are misread.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKApiOwner
import com.vk.sdk.api.model.VKList

import org.json.JSONException
import org.json.JSONObject

/**
 * Identified through its peer, and Parcelable through VKApiModel, so the whole tree can be passed
 * between Android components.
 */
class Conversation: VKApiModel, Identifiable {
    /**
     * Stays null when the JSON has no "peer" object, and then getId returns 0.
     */
    var peer: Peer? = null
    var in_read: Int = 0
    var out_read: Int = 0
    var last_message_id: Int = 0
    var unread_count: Int = 0
    var important: Boolean = false
    var unanswered: Boolean = false
    var push_settings: PushSettings? = null
    var can_write: Conversation.CanWrite? = null
    var chat_settings: Conversation.ChatSettings? = null

    constructor() : super()

    /**
     * Delegates to Peer.getId, which truncates the Long peerId to Int. It falls back to 0 when
     * there is no peer.
     */
    override fun getId(): Int {
        return peer?.id ?: 0
    }

    /**
     * Null when there are no chat settings or no chat photo. Otherwise it is the largest size that
     * PhotoChat.getPhoto finds.
     */
    fun getPhoto(): String? {
        return chat_settings?.photoUrl
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here is the wire format that the Parcel constructor below reads. Each
     * Boolean takes one byte, 1 or 0. A null nested model is written by writeParcelable as a null
     * marker, so it reads back as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(peer, flags)
        dest.writeInt(in_read)
        dest.writeInt(out_read)
        dest.writeInt(last_message_id)
        dest.writeInt(unread_count)
        dest.writeByte((if (important) 1 else 0).toByte())
        dest.writeByte((if (unanswered) 1 else 0).toByte())
        dest.writeParcelable(push_settings, flags)
        dest.writeParcelable(can_write, flags)
        dest.writeParcelable(chat_settings, flags)
    }
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Conversation> {
            override fun createFromParcel(`in`: Parcel): Conversation {
                return Conversation(`in`)
            }

            override fun newArray(size: Int): Array<Conversation> {
                return Array(size) { Conversation() }
            }
        }
    }

    /**
     * Reads in the same order and with the same types as writeToParcel. Each nested model gets its
     * own class loader, which readParcelable uses to find that model's CREATOR.
     */
    constructor(`in`: Parcel) : super() {
        peer = `in`.readParcelable(Conversation.Peer::class.java.getClassLoader())
        in_read = `in`.readInt()
        out_read = `in`.readInt()
        last_message_id = `in`.readInt()
        unread_count = `in`.readInt()
        important = `in`.readByte().toInt() != 0
        unanswered = `in`.readByte().toInt() != 0
        push_settings = `in`.readParcelable(PushSettings::class.java.getClassLoader())
        can_write = `in`.readParcelable(Conversation.CanWrite::class.java.getClassLoader())
        chat_settings = `in`.readParcelable(Conversation.ChatSettings::class.java.getClassLoader())
    }

    /**
     * getId always returns 0, so instances are not told apart by id.
     */
    class PushSettings : VKApiModel, Identifiable {
        /**
         * Read and written as a Long both from JSON and through the Parcel.
         */
        var disabled_until: Long = 0
        var disabled_forever: Boolean = false
        var no_sound: Boolean = false

        constructor() : super()

        override fun getId(): Int {
            return 0
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(disabled_until)
            dest.writeByte((if (disabled_forever) 1 else 0).toByte())
            dest.writeByte((if (no_sound) 1 else 0).toByte())
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<PushSettings> {
                override fun createFromParcel(`in`: Parcel): PushSettings {
                    return PushSettings(`in`)
                }

                override fun newArray(size: Int): Array<PushSettings> {
                    return Array(size) { PushSettings() }
                }
            }
        }

        constructor(`in`: Parcel) : super() {
            disabled_until = `in`.readLong()
            disabled_forever = `in`.readByte().toInt() != 0
            no_sound = `in`.readByte().toInt() != 0
        }

        /**
         * A key that is absent keeps the default, so an empty object means sound is on and nothing
         * is disabled.
         */
        constructor(jo: JSONObject) : super() {
            if (jo.has("disabled_until")) disabled_until = jo.optLong("disabled_until")
            if (jo.has("disabled_forever")) disabled_forever = jo.optBoolean("disabled_forever")
            if (jo.has("no_sound")) no_sound = jo.optBoolean("no_sound")
        }

    }

    /**
     * The type and coordinates default to "" rather than null, so they are never null after
     * construction.
     */
    class Geo : VKApiModel {
        var type: String = ""
        var coordinates: String = ""
        var place: Conversation.Place? = null

        constructor() : super()

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(type)
            dest.writeString(coordinates)
            dest.writeParcelable(place, flags)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Geo> {
                override fun createFromParcel(`in`: Parcel): Geo {
                    return Geo(`in`)
                }

                override fun newArray(size: Int): Array<Geo> {
                    return Array(size) { Geo() }
                }
            }
        }

        constructor(`in`: Parcel) : super() {
            // The elvis fallback keeps the non-null String type even if the parcel gives back
            // null.
            type = `in`.readString() ?: ""
            coordinates = `in`.readString() ?: ""
            place = `in`.readParcelable(Conversation.Place::class.java.getClassLoader())
        }

        constructor(jo: JSONObject) : super() {
            if (jo.has("type")) type = jo.optString("type")
            if (jo.has("coordinates")) coordinates = jo.optString("coordinates")
            // The place is built only when "place" holds a JSON object, because optJSONObject
            // returns null for a missing key or for a value of another type.
            jo.optJSONObject("place")?.apply {
                place = Conversation.Place(this)
            }
        }
    }

    /**
     * Permission to write into the conversation, with a reason code that is meaningful only when
     * writing is denied.
     */
    class CanWrite : VKApiModel {
        var allowed: Boolean = false
        var reason: Int = 0

        constructor() : super()

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeByte((if (allowed) 1 else 0).toByte())
            dest.writeInt(reason)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<CanWrite> {
                override fun createFromParcel(`in`: Parcel): CanWrite {
                    return CanWrite(`in`)
                }

                override fun newArray(size: Int): Array<CanWrite> {
                    return Array(size) { CanWrite() }
                }
            }
        }

        constructor(`in`: Parcel) : super() {
            allowed = `in`.readByte().toInt() != 0
            reason = `in`.readInt()
        }

        // the reason is only read when writing is not allowed
        constructor(jo: JSONObject) : super() {
            if (jo.has("allowed")) allowed = jo.optBoolean("allowed")
            // This must run after allowed is set. For {"allowed": true, "reason": 5}, reason stays
            // 0. When "allowed" is missing, allowed stays false, so any reason given is read.
            if (!allowed && jo.has("reason")) reason = jo.optInt("reason")
        }

    }

    /**
     * The id comes from placeId. Latitude and longitude are kept as strings exactly as received.
     */
    class Place : VKApiModel, Identifiable {
        var placeId: Int = 0
        var title: String? = null
        var latitude: String? = null
        var longitude: String? = null
        var created: Long = 0
        var icon: String? = null
        var country: String? = null
        var city: String? = null

        constructor() : super()

        override fun getId(): Int {
            return placeId
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Nullable strings go through writeString, which can carry null, so the Parcel constructor
         * gets back the same nulls.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(placeId)
            dest.writeString(title)
            dest.writeString(latitude)
            dest.writeString(longitude)
            dest.writeLong(created)
            dest.writeString(icon)
            dest.writeString(country)
            dest.writeString(city)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Place> {
                override fun createFromParcel(`in`: Parcel): Place {
                    return Place(`in`)
                }

                override fun newArray(size: Int): Array<Place> {
                    return Array(size) { Place() }
                }
            }
        }

        constructor(`in`: Parcel) : super() {
            placeId = `in`.readInt()
            title = `in`.readString()
            latitude = `in`.readString()
            longitude =`in`.readString()
            created = `in`.readLong()
            icon = `in`.readString()
            country = `in`.readString()
            city = `in`.readString()
        }

        constructor(jo: JSONObject) : super() {
            // The JSON key "id" is mapped to placeId.
            if (jo.has("id")) placeId = jo.optInt("id")
            if (jo.has("title")) title = jo.optString("title")
            if (jo.has("latitude")) latitude = jo.optString("latitude")
            if (jo.has("longitude")) longitude = jo.optString("longitude")
            if (jo.has("created")) created = jo.optLong("created")
            if (jo.has("icon")) icon = jo.optString("icon")
            if (jo.has("country")) country = jo.optString("country")
            if (jo.has("city")) city = jo.optString("city")
        }
    }

    /**
     * The owning peer of a conversation. getId narrows the Long id to Int with toInt, which keeps
     * only the low 32 bits.
     */
    class Peer : VKApiModel, Identifiable {
        var peerId: Long = 0
        var type: String? = null
        var local_id: Int = 0
        /**
         * Filled only from a Parcel. The JSON constructor never sets it, so after JSON parsing it
         * is null.
         */
        var peer: VKApiOwner? = null

        constructor() : super()

        override fun getId(): Int {
            return peerId.toInt()
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * A null owner is written as a null marker, so a Peer that came from JSON round-trips with
         * a null owner.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(peerId)
            dest.writeString(type)
            dest.writeInt(local_id)
            dest.writeParcelable(peer, flags)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Peer> {
                override fun createFromParcel(`in`: Parcel): Peer {
                    return Peer(`in`)
                }

                override fun newArray(size: Int): Array<Peer> {
                    return Array(size) { Peer() }
                }
            }
        }

        constructor(`in`: Parcel) : super() {
            peerId = `in`.readLong()
            type = `in`.readString()
            local_id = `in`.readInt()
            peer = `in`.readParcelable(VKApiOwner::class.java.getClassLoader())
        }

        constructor(jo: JSONObject) : super() {
            // Read with optLong to match the Long field before getId narrows it.
            if (jo.has("id")) peerId = jo.optLong("id")
            if (jo.has("type")) type = jo.optString("type")
            if (jo.has("local_id")) local_id = jo.optInt("local_id")
        }
    }

    /**
     * Holds a chat picture in up to three sizes. Each one is null unless its key was present.
     */
    class PhotoChat : VKApiModel {
        var photo_50: String? = null
        var photo_100: String? = null
        var photo_200: String? = null

        constructor() : super()

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(photo_50)
            dest.writeString(photo_100)
            dest.writeString(photo_200)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<PhotoChat> {
                override fun createFromParcel(`in`: Parcel): PhotoChat {
                    return PhotoChat(`in`)
                }

                override fun newArray(size: Int): Array<PhotoChat> {
                    return Array(size) { PhotoChat() }
                }
            }
        }

        constructor(`in`: Parcel) : super() {
            photo_50 = `in`.readString()
            photo_100 = `in`.readString()
            photo_200 = `in`.readString()
        }

        constructor(jo: JSONObject) : super() {
            if (jo.has("photo_50")) photo_50 = jo.optString("photo_50")
            if (jo.has("photo_100")) photo_100 = jo.optString("photo_100")
            if (jo.has("photo_200")) photo_200 = jo.optString("photo_200")
        }

        /**
         * Prefers the largest size that is not null. With only photo_100 and photo_50 set, it
         * returns photo_100. It returns null only when all three are null.
         */
        fun getPhoto(): String? {
            return if (photo_200 != null) {
                photo_200
            } else if (photo_100 != null) {
                photo_100
            } else {
                photo_50
            }
        }
    }

    /**
     * Settings of a group chat: members, title, pinned message, photo, active members and
     * permission flags.
     */
    class ChatSettings : VKApiModel {
        var members_count: Int = 0
        var title: String? = null
        var pinned_message: PinnedMessage? = null
        var state: String? = null
        var photo: Conversation.PhotoChat? = null
        var active_users: VKList<User> = VKList<User>()
        /**
         * Starts empty and is filled in place by both the Parcel and the JSON constructor.
         */
        var active_ids: java.util.ArrayList<Int> = ArrayList<Int>()
        var can_invite: Boolean = false
        var can_change_info: Boolean = false
        var can_change_pin: Boolean = false
        var can_promote_users: Boolean = false
        var can_see_invite_link: Boolean = false
        var can_change_invite_link: Boolean = false
        var is_group_channel: Boolean = false
        var owner_id: Int = 0

        constructor() : super()

        override fun describeContents(): Int {
            return 0
        }

        /**
         * active_ids is written as a count followed by that many ints. For [7, 9], that is 2, 7,
         * 9. The seven flags then follow as one byte each, and owner_id comes last.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(members_count)
            dest.writeString(title)
            dest.writeParcelable(pinned_message, flags)
            dest.writeString(state)
            dest.writeParcelable(photo, flags)
            dest.writeParcelable(active_users, flags)
            dest.writeInt(active_ids.size)
            for (i: Int in 0 until active_ids.size) {
                dest.writeInt(active_ids.get(i))
            }
            dest.writeByte((if (can_invite) 1 else 0).toByte())
            dest.writeByte((if (can_change_info) 1 else 0).toByte())
            dest.writeByte((if (can_change_pin) 1 else 0).toByte())
            dest.writeByte((if (can_promote_users) 1 else 0).toByte())
            dest.writeByte((if (can_see_invite_link) 1 else 0).toByte())
            dest.writeByte((if (can_change_invite_link) 1 else 0).toByte())
            dest.writeByte((if (is_group_channel) 1 else 0).toByte())
            dest.writeInt(owner_id)
        }

        /**
         * Derived on each access from photo, so it is null whenever photo is null.
         */
        val photoUrl: String?
            get() = photo?.getPhoto()

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ChatSettings> {
                override fun createFromParcel(`in`: Parcel): ChatSettings {
                    return ChatSettings(`in`)
                }

                override fun newArray(size: Int): Array<ChatSettings> {
                    return Array(size) { ChatSettings() }
                }
            }
        }

        constructor(`in`: Parcel) : super() {
            members_count = `in`.readInt()
            title = `in`.readString()
            pinned_message = `in`.readParcelable(PinnedMessage::class.java.getClassLoader())
            state = `in`.readString()
            photo = `in`.readParcelable(Conversation.PhotoChat::class.java.getClassLoader())
            // If the parcel holds a null list, the empty list from the initializer is kept, so
            // active_users is never null.
            active_users = `in`.readParcelable(VKList::class.java.getClassLoader()) ?: active_users
            // The count written by writeToParcel tells how many ints follow. It is also used as
            // the initial capacity.
            val c: Int = `in`.readInt()
            active_ids = ArrayList<Int>(c)
            for (i: Int in 0 until c) {
                // Index i always equals the current size, so add(i, …) appends in the same order
                // the ids were written.
                active_ids.add(i, `in`.readInt())
            }
            can_invite = `in`.readByte().toInt() != 0
            can_change_info = `in`.readByte().toInt() != 0
            can_change_pin = `in`.readByte().toInt() != 0
            can_promote_users = `in`.readByte().toInt() != 0
            can_see_invite_link = `in`.readByte().toInt() != 0
            can_change_invite_link = `in`.readByte().toInt() != 0
            is_group_channel = `in`.readByte().toInt() != 0
            owner_id = `in`.readInt()
        }

        @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
        constructor(jo: JSONObject, payload: Int) : super() {
            if (jo.has("members_count")) members_count = jo.optInt("members_count")
            if (jo.has("title")) title = jo.optString("title")
            jo.optJSONObject("pinned_message")?.apply {
                pinned_message = PinnedMessage(this, payload)
            }
            if (jo.has("state")) state = jo.optString("state")
            jo.optJSONObject("photo")?.apply {
                photo = Conversation.PhotoChat(this)
            }
            // Entries are appended to the initially empty list. optInt gives 0 for an entry that
            // cannot be read as an int.
            jo.optJSONArray("active_ids")?.apply {
                for (i: Int in 0 until length()) {
                    active_ids.add(i, optInt(i))
                }
            }

            // The permission flags come from the nested "acl" object, not from the top level. If
            // it is missing, every flag stays false.
            jo.optJSONObject("acl")?.apply {
                if (has("can_invite")) can_invite = optBoolean("can_invite")
                if (has("can_change_info")) can_change_info = optBoolean("can_change_info")
                if (has("can_change_pin")) can_change_pin = optBoolean("can_change_pin")
                if (has("can_promote_users")) can_promote_users = optBoolean("can_promote_users")
                if (has("can_see_invite_link")) can_see_invite_link = optBoolean("can_see_invite_link")
                if (has("can_change_invite_link")) can_change_invite_link = optBoolean("can_change_invite_link")
            }

            // is_group_channel is read from the top level even though the other flags come from
            // "acl".
            if (jo.has("is_group_channel")) is_group_channel = jo.optBoolean("is_group_channel")
            if (jo.has("owner_id")) owner_id = jo.optInt("owner_id")
        }

    }

    /**
     * Entry point for building the whole conversation from JSON. Each known sub-object is passed
     * to its nested constructor, and payload goes on to ChatSettings.
     */
    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(jo: JSONObject, payload: Int) : super() {
        // Keeps the raw JSON in the inherited fields property, so keys that are not mapped here
        // can still be reached.
        fields = jo
        jo.optJSONObject("peer")?.apply {
            peer = Conversation.Peer(this)
        }

        if (jo.has("in_read")) in_read = jo.optInt("in_read")
        if (jo.has("out_read")) out_read = jo.optInt("out_read")
        if (jo.has("last_message_id")) last_message_id = jo.optInt("last_message_id")
        if (jo.has("unread_count")) unread_count = jo.optInt("unread_count")
        if (jo.has("important")) important = jo.optBoolean("important")
        if (jo.has("unanswered")) unanswered = jo.optBoolean("unanswered")
        // Nested models are built only when their key holds a JSON object. Otherwise they stay
        // null, and getPhoto returns null when chat_settings is missing.
        jo.optJSONObject("push_settings")?.apply {
            push_settings = Conversation.PushSettings(this)
        }
        jo.optJSONObject("can_write")?.apply {
            can_write = Conversation.CanWrite(this)
        }
        jo.optJSONObject("chat_settings")?.apply {
            chat_settings = Conversation.ChatSettings(this, payload)
        }
    }
}
