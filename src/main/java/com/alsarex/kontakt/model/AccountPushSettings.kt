/*
 * Holds an account's push notification preferences, builds them from JSON or a Parcel, and answers
 * per-category and per-conversation "is it enabled" questions. The outer class joins a global
 * disabled flag and time, a list of ConversationPushSettings keyed by peer_id, and a
 * PushNotificationsSettings whose twenty JSONArray fields each hold flag strings for one category.
 * The isEnable checks read only settings and conversations, never disabled or disabled_until. JSON
 * and Parcel forms round-trip: toJsonObject writes the layout the JSON constructor reads, and each
 * writeToParcel writes fields in the order its Parcel constructor reads them.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import app.kontakt.extensions.buildDefaultSettingsJson
import app.kontakt.extensions.isEmptyArray
import app.kontakt.extensions.jsonArrayContains

/**
 * Parcelable model; the no-argument constructor leaves an empty conversation list and settings
 * built from buildDefaultSettingsJson, which the other two constructors then overwrite field by
 * field.
 */
class AccountPushSettings : VKApiModel {

    /**
     * Per-conversation overrides; lookups scan in list order and the first entry with a matching
     * peer_id wins, so any later duplicate is ignored.
     */
    var conversations = VKList<ConversationPushSettings>()
    /**
     * Initialized here so settings is usable before either parsing constructor runs; the Parcel
     * constructor falls back to the same value when it reads null.
     */
    var settings = PushNotificationsSettings(buildDefaultSettingsJson())
    /**
     * Global flag, stored as 1/0 in JSON and as a byte in a Parcel.
     */
    var disabled = false
    var disabled_until: Long = 0

    constructor()

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each category check returns true only when the category array is non-empty and lacks the
     * "off" flag, so the ["off"] fallback that PushNotificationsSettings constructors place reads
     * as disabled, and so does an empty array.
     */
    fun isEnableAppRequest(): Boolean {
        return !settings.app_request.isEmptyArray() && !settings.app_request.jsonArrayContains("off")
    }

    fun isEnableBirthday(): Boolean {
        return !settings.birthday.isEmptyArray() && !settings.birthday.jsonArrayContains("off")
    }

    fun isEnableChat(): Boolean {
        return !settings.chat.isEmptyArray() && !settings.chat.jsonArrayContains("off")
    }

    /**
     * Flags are tested independently: a chat array ["off"] makes isEnableChat false yet
     * isEnableChatSound and isEnableChatText true, because neither "no_sound" nor "no_text" is
     * present; the array must still be non-empty.
     */
    fun isEnableChatSound(): Boolean {
        return !settings.chat.isEmptyArray() && !settings.chat.jsonArrayContains("no_sound")
    }

    fun isEnableChatText(): Boolean {
        return !settings.chat.isEmptyArray() && !settings.chat.jsonArrayContains("no_text")
    }

    fun isEnableComment(): Boolean {
        return !settings.comment.isEmptyArray() && !settings.comment.jsonArrayContains("off")
    }

    /**
     * Decides from the first conversation whose peer_id matches, using only its disabled_until in
     * Unix seconds; the account-level disabled fields play no part.
     */
    fun isEnableConversation(peerId: Long): Boolean {
        for (ChannelSettings in conversations) {
            if (ChannelSettings.peer_id == peerId) {
                // Enabled when disabled_until is 0; disabled when it is -1 or later than now. With
                // now at 1000 s: 0 gives true, 900 gives true (mute expired), 1100 gives false, -1
                // gives false, and another negative such as -5 gives true.
                return !(ChannelSettings.disabled_until != 0.toLong() && (ChannelSettings.disabled_until == -1.toLong() || ChannelSettings.disabled_until > (System.currentTimeMillis() / 1000)))
            }
        }

        // A peer with no entry is treated as enabled.
        return true
    }

    fun isEnableEventSoon(): Boolean {
        return !settings.event_soon.isEmptyArray() && !settings.event_soon.jsonArrayContains("off")
    }

    fun isEnableFriend(): Boolean {
        return !settings.friend.isEmptyArray() && !settings.friend.jsonArrayContains("off")
    }

    fun isEnableFriendAccepted(): Boolean {
        return !settings.friend_accepted.isEmptyArray() && !settings.friend_accepted.jsonArrayContains("off")
    }

    fun isEnableFriendFound(): Boolean {
        return !settings.friend_found.isEmptyArray() && !settings.friend_found.jsonArrayContains("off")
    }

    fun isEnableGroupAccepted(): Boolean {
        return !settings.group_accepted.isEmptyArray() && !settings.group_accepted.jsonArrayContains("off")
    }

    fun isEnableGroupInvite(): Boolean {
        return !settings.group_invite.isEmptyArray() && !settings.group_invite.jsonArrayContains("off")
    }

    fun isEnableLike(): Boolean {
        return !settings.like.isEmptyArray() && !settings.like.jsonArrayContains("off")
    }

    fun isEnableMention(): Boolean {
        return !settings.mention.isEmptyArray() && !settings.mention.jsonArrayContains("off")
    }

    fun isEnableMessages(): Boolean {
        return !settings.msg.isEmptyArray() && !settings.msg.jsonArrayContains("off")
    }

    /**
     * Same rule as the chat checks, applied to the msg array: each of "off", "no_sound" and
     * "no_text" affects only its own check.
     */
    fun isEnableMessagesSound(): Boolean {
        return !settings.msg.isEmptyArray() && !settings.msg.jsonArrayContains("no_sound")
    }

    fun isEnableMessagesText(): Boolean {
        return !settings.msg.isEmptyArray() && !settings.msg.jsonArrayContains("no_text")
    }

    fun isEnableNewPost(): Boolean {
        return !settings.new_post.isEmptyArray() && !settings.new_post.jsonArrayContains("off")
    }

    fun isEnableReply(): Boolean {
        return !settings.reply.isEmptyArray() && !settings.reply.jsonArrayContains("off")
    }

    fun isEnableRepost(): Boolean {
        return !settings.repost.isEmptyArray() && !settings.repost.jsonArrayContains("off")
    }

    fun isEnableSdkOpen(): Boolean {
        return !settings.sdk_open.isEmptyArray() && !settings.sdk_open.jsonArrayContains("off")
    }

    /**
     * Returns the sound flag of the first conversation with this peer_id, ignoring its
     * disabled_until; a peer with no entry counts as sound on, while a parsed entry lacking a
     * "sound" key keeps false.
     */
    fun isEnableSoundConversation(peerId: Long): Boolean {
        for (conversation in conversations) {
            if (conversation.peer_id == peerId) {
                return conversation.sound
            }
        }

        return true
    }

    fun isEnableTagPhoto(): Boolean {
        return !settings.tag_photo.isEmptyArray() && !settings.tag_photo.jsonArrayContains("off")
    }

    fun isEnableWallPost(): Boolean {
        return !settings.wall_post.isEmptyArray() && !settings.wall_post.jsonArrayContains("off")
    }

    fun isEnableWallPublish(): Boolean {
        return !settings.wall_publish.isEmptyArray() && !settings.wall_publish.jsonArrayContains("off")
    }

    /**
     * Builds the layout the JSON constructor parses: disabled as 1/0, disabled_until,
     * conversations as an object with count and items, and the nested settings object.
     */
    fun toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("disabled", if (disabled) 1 else 0)
        jsonObject.put("disabled_until", disabled_until)

        val jsonConversations = JSONObject()
        val conversationsArray = JSONArray()
        for (conversation in conversations) {
            val conversationJson = conversation.toJson()
            conversationsArray.put(conversationJson)
        }
        // count is the list size and so always equals the items array length; the JSON constructor
        // rebuilds the list from items alone.
        jsonConversations.put("count", conversations.size)
        jsonConversations.put("items", conversationsArray)
        jsonObject.put("conversations", jsonConversations)
        jsonObject.put("settings", settings.toJSONObject())

        return jsonObject
    }

    /**
     * Reads in exactly the order writeToParcel writes: flag byte, disabled_until, conversation
     * list, settings; any nonzero byte reads as disabled.
     */
    constructor(`in`: Parcel) : this() {
        disabled = `in`.readByte().toInt() != 0
        disabled_until = `in`.readLong()

        // A null result keeps the empty list from the field initializer, so conversations is never
        // null after unparceling.
        conversations = `in`.readParcelable(VKList::class.java.classLoader) ?: conversations
        settings = `in`.readParcelable(PushNotificationsSettings::class.java.classLoader) ?: PushNotificationsSettings(buildDefaultSettingsJson())
    }

    /**
     * Each top-level key is applied only when present, otherwise the initializer default stays;
     * disabled becomes true only for the value 1, so 2 or "true" read as false.
     */
    constructor(jsonObject: JSONObject) : this() {
        if (jsonObject.has("disabled")) {
            this.disabled = jsonObject.optInt("disabled") == 1
        }

        if (jsonObject.has("disabled_until")) {
            this.disabled_until = jsonObject.optLong("disabled_until")
        }

        if (jsonObject.has("conversations")) {
            val conversationsObject = jsonObject.optJSONObject("conversations")
            conversationsObject?.let {
                conversationsObject.optInt("count")

                if (conversationsObject.has("items")) {
                    val conversationsArray = conversationsObject.optJSONArray("items")
                    conversationsArray?.let {
                        // Entries are appended in items order, which fixes which duplicate peer_id
                        // the lookups find first.
                        for (i in 0 until conversationsArray.length()) {
                            conversations.add(ConversationPushSettings(conversationsArray.optJSONObject(i)))
                        }
                    }
                }
            }
        }

        // settings is replaced only when "settings" is a JSON object; a missing or non-object
        // value keeps the buildDefaultSettingsJson result.
        val jsonSettings = jsonObject.optJSONObject("settings")
        jsonSettings?.let {
            settings = PushNotificationsSettings(jsonSettings)
        }
    }

    /**
     * The order here must match the Parcel constructor; changing one without the other shifts
     * every later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByte((if (disabled) 1 else 0).toByte())
        dest.writeLong(disabled_until)
        dest.writeParcelable(conversations, flags)
        dest.writeParcelable(settings, flags)
    }

    /**
     * Twenty notification categories, each a JSONArray of flag strings such as "off". Adding a
     * category means adding the field and handling it in all three constructors, toJSONObject,
     * writeToParcel, and a check in the outer class.
     */
    class PushNotificationsSettings : VKApiModel {
        lateinit var msg: JSONArray
        lateinit var chat: JSONArray
        lateinit var friend: JSONArray
        lateinit var friend_found: JSONArray
        lateinit var friend_accepted: JSONArray
        lateinit var reply: JSONArray
        lateinit var comment: JSONArray
        lateinit var mention: JSONArray
        lateinit var like: JSONArray
        lateinit var repost: JSONArray
        lateinit var wall_post: JSONArray
        lateinit var wall_publish: JSONArray
        lateinit var group_invite: JSONArray
        lateinit var group_accepted: JSONArray
        lateinit var event_soon: JSONArray
        lateinit var tag_photo: JSONArray
        lateinit var app_request: JSONArray
        lateinit var sdk_open: JSONArray
        lateinit var new_post: JSONArray
        lateinit var birthday: JSONArray

        /**
         * Every category starts as ["off"], which the outer checks read as disabled.
         */
        constructor() {
            msg = JSONArray().put("off")
            chat = JSONArray().put("off")
            friend = JSONArray().put("off")
            friend_found = JSONArray().put("off")
            friend_accepted = JSONArray().put("off")
            reply = JSONArray().put("off")
            comment = JSONArray().put("off")
            mention = JSONArray().put("off")
            like = JSONArray().put("off")
            repost = JSONArray().put("off")
            wall_post = JSONArray().put("off")
            wall_publish = JSONArray().put("off")
            group_invite = JSONArray().put("off")
            group_accepted = JSONArray().put("off")
            event_soon = JSONArray().put("off")
            tag_photo = JSONArray().put("off")
            app_request = JSONArray().put("off")
            sdk_open = JSONArray().put("off")
            new_post = JSONArray().put("off")
            birthday = JSONArray().put("off")
        }

        // Fields are read in the same order writeToParcel writes them
        constructor(parcel: Parcel) : this() {
            // Each string is parsed back with JSONArray(String), so it relies on writeToParcel
            // having written the array's JSON text; the defaults set by this() are all
            // overwritten.
            msg = JSONArray(parcel.readString())
            chat = JSONArray(parcel.readString())
            friend = JSONArray(parcel.readString())
            friend_found = JSONArray(parcel.readString())
            friend_accepted = JSONArray(parcel.readString())
            reply = JSONArray(parcel.readString())
            comment = JSONArray(parcel.readString())
            mention = JSONArray(parcel.readString())
            like = JSONArray(parcel.readString())
            repost = JSONArray(parcel.readString())
            wall_post = JSONArray(parcel.readString())
            wall_publish = JSONArray(parcel.readString())
            group_invite = JSONArray(parcel.readString())
            group_accepted = JSONArray(parcel.readString())
            event_soon = JSONArray(parcel.readString())
            tag_photo = JSONArray(parcel.readString())
            app_request = JSONArray(parcel.readString())
            sdk_open = JSONArray(parcel.readString())
            new_post = JSONArray(parcel.readString())
            birthday = JSONArray(parcel.readString())
        }

        /**
         * Sets every category to ["off"] first so any key absent from the object still reads as
         * disabled.
         */
        constructor(jsonObject: JSONObject) {
            msg = JSONArray().put("off")
            chat = JSONArray().put("off")
            friend = JSONArray().put("off")
            friend_found = JSONArray().put("off")
            friend_accepted = JSONArray().put("off")
            reply = JSONArray().put("off")
            comment = JSONArray().put("off")
            mention = JSONArray().put("off")
            like = JSONArray().put("off")
            repost = JSONArray().put("off")
            wall_post = JSONArray().put("off")
            wall_publish = JSONArray().put("off")
            group_invite = JSONArray().put("off")
            group_accepted = JSONArray().put("off")
            event_soon = JSONArray().put("off")
            tag_photo = JSONArray().put("off")
            app_request = JSONArray().put("off")
            sdk_open = JSONArray().put("off")
            new_post = JSONArray().put("off")
            birthday = JSONArray().put("off")

            // optJSONArray yields null for a missing key or a value that is not an array, so the
            // let keeps the ["off"] default in both cases.
            jsonObject.optJSONArray("msg")?.let {
                msg = it
            }

            jsonObject.optJSONArray("chat")?.let {
                chat = it
            }

            // For this key and the others written with has, replacement depends on the key being
            // present.
            if (jsonObject.has("friend")) {
                friend = jsonObject.optJSONArray("friend")
            }

            if (jsonObject.has("friend_found")) {
                friend_found = jsonObject.optJSONArray("friend_found")
            }

            if (jsonObject.has("friend_accepted")) {
                friend_accepted = jsonObject.optJSONArray("friend_accepted")
            }

            jsonObject.optJSONArray("reply")?.let {
                reply = it
            }

            jsonObject.optJSONArray("comment")?.let {
                comment = it
            }

            jsonObject.optJSONArray("mention")?.let {
                mention = it
            }

            jsonObject.optJSONArray("like")?.let {
                like = it
            }

            jsonObject.optJSONArray("repost")?.let {
                repost = it
            }

            jsonObject.optJSONArray("wall_post")?.let {
                wall_post = it
            }

            if (jsonObject.has("wall_publish")) {
                wall_publish = jsonObject.optJSONArray("wall_publish")
            }

            if (jsonObject.has("group_invite")) {
                group_invite = jsonObject.optJSONArray("group_invite")
            }

            if (jsonObject.has("group_accepted")) {
                group_accepted = jsonObject.optJSONArray("group_accepted")
            }

            if (jsonObject.has("event_soon")) {
                event_soon = jsonObject.optJSONArray("event_soon")
            }

            if (jsonObject.has("tag_photo")) {
                tag_photo = jsonObject.optJSONArray("tag_photo")
            }

            if (jsonObject.has("app_request")) {
                app_request = jsonObject.optJSONArray("app_request")
            }

            if (jsonObject.has("sdk_open")) {
                sdk_open = jsonObject.optJSONArray("sdk_open")
            }

            if (jsonObject.has("new_post")) {
                new_post = jsonObject.optJSONArray("new_post")
            }

            if (jsonObject.has("birthday")) {
                birthday = jsonObject.optJSONArray("birthday")
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Writes all twenty arrays under the same key names the JSON constructor reads, so feeding
         * the result back rebuilds equal arrays.
         */
        fun toJSONObject(): JSONObject {
            val json = JSONObject()
            json.put("msg", msg)
            json.put("chat", chat)
            json.put("friend", friend)
            json.put("friend_found", friend_found)
            json.put("friend_accepted", friend_accepted)
            json.put("reply", reply)
            json.put("comment", comment)
            json.put("mention", mention)
            json.put("like", like)
            json.put("repost", repost)
            json.put("wall_post", wall_post)
            json.put("wall_publish", wall_publish)
            json.put("group_invite", group_invite)
            json.put("group_accepted", group_accepted)
            json.put("event_soon", event_soon)
            json.put("tag_photo", tag_photo)
            json.put("app_request", app_request)
            json.put("sdk_open", sdk_open)
            json.put("new_post", new_post)
            json.put("birthday", birthday)

            return json
        }

        /**
         * Twenty strings, each the array's JSON text, in the fixed order the Parcel constructor
         * reads them.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(msg.toString())
            dest.writeString(chat.toString())
            dest.writeString(friend.toString())
            dest.writeString(friend_found.toString())
            dest.writeString(friend_accepted.toString())
            dest.writeString(reply.toString())
            dest.writeString(comment.toString())
            dest.writeString(mention.toString())
            dest.writeString(like.toString())
            dest.writeString(repost.toString())
            dest.writeString(wall_post.toString())
            dest.writeString(wall_publish.toString())
            dest.writeString(group_invite.toString())
            dest.writeString(group_accepted.toString())
            dest.writeString(event_soon.toString())
            dest.writeString(tag_photo.toString())
            dest.writeString(app_request.toString())
            dest.writeString(sdk_open.toString())
            dest.writeString(new_post.toString())
            dest.writeString(birthday.toString())
        }

        companion object {

            @JvmField
            var CREATOR: Parcelable.Creator<PushNotificationsSettings> = object : Parcelable.Creator<PushNotificationsSettings> {
                override fun createFromParcel(`in`: Parcel): PushNotificationsSettings {
                    return PushNotificationsSettings(`in`)
                }

                override fun newArray(size: Int): Array<PushNotificationsSettings?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Mute and sound override for one peer, kept in the outer conversations list and matched by
     * peer_id.
     */
    class ConversationPushSettings : VKApiModel, Identifiable {

        var peer_id: Long = 0
        /**
         * Unix seconds: 0 means not muted, -1 means muted with no end, any other value is compared
         * with the current time by isEnableConversation.
         */
        var disabled_until: Long = 0
        /**
         * Defaults to false here, while the outer isEnableSoundConversation reports true for peers
         * without an entry.
         */
        var sound = false

        constructor()

        /**
         * The Identifiable id is peer_id passed through toInt(), so it matches peer_id only while
         * peer_id fits in an Int.
         */
        override fun getId(): Int {
            return this.peer_id.toInt()
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Missing keys leave peer_id 0, disabled_until 0 and sound false; sound becomes true only
         * for the value 1.
         */
        constructor(jsonObject: JSONObject) {
            if (jsonObject.has("peer_id")) {
                this.peer_id = jsonObject.optLong("peer_id")
            }

            if (jsonObject.has("disabled_until")) {
                this.disabled_until = jsonObject.optLong("disabled_until")
            }

            if (jsonObject.has("sound")) {
                this.sound = jsonObject.optInt("sound") == 1
            }
        }

        /**
         * Reads peer_id, disabled_until and the sound byte in writeToParcel order; only a byte of
         * 1 means sound on.
         */
        constructor(parcel: Parcel) {
            peer_id = parcel.readLong()
            disabled_until = parcel.readLong()
            sound = parcel.readByte().toInt() == 1
        }

        /**
         * Mirrors the JSON constructor's keys, writing sound as 1/0 so parsing the result restores
         * the same three values.
         */
        @Throws(JSONException::class)
        fun toJson(): JSONObject {
            val jsonObject = JSONObject()
            jsonObject.put("peer_id", peer_id)
            jsonObject.put("disabled_until", disabled_until)
            jsonObject.put("sound", if (sound) 1 else 0)

            return jsonObject
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(this.peer_id)
            dest.writeLong(this.disabled_until)
            dest.writeByte((if (sound) 1 else 0).toByte())
        }

        companion object {

            @JvmField
            var CREATOR: Parcelable.Creator<ConversationPushSettings> = object : Parcelable.Creator<ConversationPushSettings> {
                override fun createFromParcel(`in`: Parcel): ConversationPushSettings {
                    return ConversationPushSettings(`in`)
                }

                override fun newArray(size: Int): Array<ConversationPushSettings?> {
                    return Array<ConversationPushSettings?>(size) { ConversationPushSettings() }
                }
            }
        }
    }

    companion object {

        /**
         * Static creator the Android framework uses to rebuild AccountPushSettings through its
         * Parcel constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<AccountPushSettings> = object : Parcelable.Creator<AccountPushSettings> {
            override fun createFromParcel(`in`: Parcel): AccountPushSettings {
                return AccountPushSettings(`in`)
            }

            override fun newArray(size: Int): Array<AccountPushSettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
