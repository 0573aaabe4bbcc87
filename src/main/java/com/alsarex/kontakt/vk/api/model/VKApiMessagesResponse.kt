/*
 * Parses a plain message-list JSON reply into Message objects, the users and groups they refer to,
 * and a total count, then carries the messages and count through a Parcel. parse builds the
 * profiles and groups maps first and passes them, with the context, into each Message constructor,
 * so every message can resolve its senders from the same reply. A second model reads back a single
 * sent or edited message from the first entry of a reply's items.
 */
package com.alsarex.kontakt.vk.api.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/*======================================================================
 * Response with a list of messages.
 * 
 *======================================================================
 */
class VKApiMessagesResponse(): VKApiModel() {
    /**
     * Cleared and refilled whenever a parse finds an items array, whereas profiles and groups are
     * never cleared and keep entries from earlier parses.
     */
    var items: VKList<Message> = VKList()//Message list
    var profiles: HashMap<Int, User> = HashMap()//User list
    var groups: HashMap<Int, Group> = HashMap()//Group list
    var count: Int = 0

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(context: Context?, source: JSONObject): this() {
        parse(context, source)
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    fun parse(context: Context?, source: JSONObject): VKApiModel? {
        // A null context is not checked here; it is handed on to each Message as is.
        super.parse(source)
        val response: JSONObject? = source.optJSONObject("response")
        response?.let {
            val allItems: JSONArray? = response.optJSONArray("items")

            val profilesArray = response.optJSONArray("profiles")
            val groupsArray = response.optJSONArray("groups")

            profilesArray?.let {
                for (i in 0 until profilesArray.length()) {
                    val profile: JSONObject = profilesArray.optJSONObject(i)
                    val user = User(profile)
                    // When ids repeat, the last user seen with that id wins.
                    profiles[user.id] = user
                }
            }

            groupsArray?.let {
                for (i in 0 until groupsArray.length()) {
                    val groupJson: JSONObject = groupsArray.optJSONObject(i)
                    val group = Group(groupJson)
                    groups[group.id] = group
                }
            }

            // Must run after both maps are built, since each Message receives them at
            // construction.
            allItems?.let {
                items.clear()
                for (i in 0 until allItems.length()) {
                    val item: JSONObject = allItems.optJSONObject(i)
                    items.add(Message(context, item, profiles, groups))
                }
            }

            // Without a count key the previous value stays, which is 0 on a fresh object.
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
        // Only items and count are restored, in the order writeToParcel wrote them; profiles and
        // groups come back empty.
        items = parcel.readParcelable(VKList::class.java.classLoader) ?: VKList()
        count = parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(items, flags)
        dest.writeInt(count)
    }

    companion object {
        @JvmField var CREATOR: Parcelable.Creator<VKApiMessagesResponse> = object : Parcelable.Creator<VKApiMessagesResponse> {
            override fun createFromParcel(parcel: Parcel): VKApiMessagesResponse = VKApiMessagesResponse(parcel)
            override fun newArray(size: Int): Array<VKApiMessagesResponse> = Array(size) { VKApiMessagesResponse() }
        }
    }
}

/**
 * The sent or edited message, read back through messages.getById. Without a returned item
 * message stays null.
 */
class VKApiSendMessageResponse : VKApiModel {
    var message: Message? = null

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    fun parse(source: JSONObject, myId: Int): VKApiModel {
        // Each safe call yields null if response, items or the first element is missing or of the
        // wrong type, and message then stays null. Entries after index 0 are ignored.
        val item = source.optJSONObject("response")?.optJSONArray("items")?.optJSONObject(0)
        if (item != null) {
            message = Message(item, myId)
        }
        return this
    }

    /**
     * Leaves message null until parse is called.
     */
    constructor()

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(myId: Int, source: JSONObject) {
        // parse takes its arguments in the reverse order of this constructor: source first, then
        // myId.
        parse(source, myId)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // message is the only field written.
        parcel.writeParcelable(message, flags)
    }
}
