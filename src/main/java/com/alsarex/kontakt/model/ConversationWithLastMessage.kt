/*
 * Pairs a conversation with its last message, built from a JSON object with "conversation" and
 * "last_message" keys or restored from a Parcel. The five-argument constructor first runs the JSON
 * constructor, then uses the user and group maps to fill in who sent the last message and the
 * pinned message, and formats the last message's action text. Parceling writes and reads the two
 * parts in the same order: conversation first, then the message.
 */
package com.alsarex.kontakt.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import app.kontakt.extensions.formatActionText
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class ConversationWithLastMessage(): VKApiModel(), Identifiable {

    //custom field
    var conversation: Conversation? = null
    var last_message: Message? = null

    /**
     * The id is the conversation's id, or 0 when there is no conversation, for example when the
     * JSON had no "conversation" object.
     */
    override fun getId(): Int = conversation?.id ?: 0

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Must stay in step with the Parcel constructor, which reads the conversation first and
        // the message second.
        dest.writeParcelable(conversation, flags)
        dest.writeParcelable(last_message, flags)
    }

    constructor(conversation: Conversation?, last_message: Message) : this() {
        this.conversation = conversation
        this.last_message = last_message
    }

    constructor(parcel: Parcel) : this() {
        conversation = parcel.readParcelable(Conversation::class.java.classLoader)
        last_message = parcel.readParcelable(Message::class.java.classLoader)
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<ConversationWithLastMessage> = object : Parcelable.Creator<ConversationWithLastMessage> {
            override fun createFromParcel(parcel: Parcel): ConversationWithLastMessage {
                return ConversationWithLastMessage(parcel)
            }

            override fun newArray(size: Int): Array<ConversationWithLastMessage?> {
                return arrayOfNulls(size)
            }
        }
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(json: JSONObject, self_id: Int) : this() {
        // Keeps the raw JSON in the inherited fields property before the parts are parsed out of
        // it.
        fields = json
        val conversation_json = json.optJSONObject("conversation")
        val last_msg_json = json.optJSONObject("last_message")
        // optJSONObject gives null for a missing or non-object key, so either part can end up null
        // instead of throwing.
        val conversation = if (conversation_json != null) Conversation(conversation_json, self_id) else null
        val last_msg = if (last_msg_json != null) Message(last_msg_json, self_id) else null
        this.conversation = conversation
        last_message = last_msg
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(context : Context, json: JSONObject, users : HashMap<Int, User>, groups: HashMap<Int, Group>, self_id: Int)
            : this(json, self_id) {
        // This step runs only when the JSON had a last message, because the ?. skips it otherwise.
        last_message?.setUsers(context, users, groups)
        last_message?.let {
            it.formatActionText(context)
        }
        //Pinned message update users
        conversation?.chat_settings?.pinned_message?.let {
            // A positive from_id is looked up in users, and a negative one in groups under its
            // negated value, so -15 reads groups[15]. A from_id of 0 leaves from unchanged. An id
            // missing from the map sets from to null.
            if (it.from_id > 0) it.from = users[it.from_id]
            else if (it.from_id < 0) it.from = groups[-it.from_id]
        }
    }

}
