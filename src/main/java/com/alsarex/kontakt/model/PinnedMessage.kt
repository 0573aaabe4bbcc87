/*
 * Models a pinned conversation message, built from JSON or from a Parcel. The raw `attachments`
 * collection is the source of truth. `parseAttachments` clears the typed lists and sorts each
 * attachment into one of them by runtime type, and both non-empty constructors call it last. Only
 * the scalar fields, `attachments`, `geo`, `fwd_messages` and `from` go through the Parcel, so the
 * typed lists are rebuilt after reading rather than stored. Neither constructor shown sets `from`
 * from JSON.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiDocument
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKApiOwner
import com.vk.sdk.api.model.VKList
import org.json.JSONException
import org.json.JSONObject

class PinnedMessage : VKApiModel, Identifiable {
    var attachments: Attachments = Attachments()
    var fwd_messages: VKList<Message> = VKList<Message>()
    var photos: VKList<Photo> = VKList<Photo>()
    var videos: VKList<Video> = VKList<Video>()
    var audios: VKList<Audio> = VKList<Audio>()
    var links: VKList<Link> = VKList<Link>()
    var docs: VKList<Doc> = VKList<Doc>()
    var gifs: VKList<Doc> = VKList<Doc>()
    var notes: VKList<Note> = VKList<Note>()
    var polls: VKList<Poll> = VKList<Poll>()
    var albums: VKList<Album> = VKList<Album>()
    var stickers: VKList<Sticker> = VKList<Sticker>()
    var posts: VKList<Post> = VKList<Post>()
    var comments: VKList<CommentAttachment> = VKList<CommentAttachment>()
    var gifts: VKList<Gift> = VKList<Gift>()
    var audioMsgs: VKList<VKApiDocument> = VKList<VKApiDocument>()
    var graffities: VKList<VKApiDocument> = VKList<VKApiDocument>()
    var messageId: Int = 0
    var date: Long = 0
    var from_id: Int = 0
    var conversation_message_id: Int = 0
    var peer_id: Long = 0
    var text: String? = null
    var geo: Conversation.Geo? = null
    var from: VKApiOwner? = null

    /**
     * `messageId` serves as the `Identifiable` id.
     */
    override fun getId(): Int {
        return messageId
    }

    constructor() : super() {}

    override fun describeContents(): Int {
        return 0
    }

    // Sorts the attachments into the typed lists.
    fun parseAttachments() {
        // Clearing first means repeated calls rebuild the lists instead of appending duplicates.
        // `fwd_messages` is not touched because it is not filled from `attachments`.
        photos.clear()
        videos.clear()
        links.clear()
        audios.clear()
        notes.clear()
        albums.clear()
        polls.clear()
        gifs.clear()
        audioMsgs.clear()
        graffities.clear()
        docs.clear()
        stickers.clear()
        posts.clear()
        gifts.clear()
        comments.clear()
        for (m in attachments) {
            // The first matching branch wins, and attachments of any type not listed here are
            // dropped from the typed lists.
            when (m) {
                is Photo -> {
                    photos.add(m)
                }
                is Video -> {
                    videos.add(m)
                }
                is Link -> {
                    links.add(m)
                }
                is Audio -> {
                    audios.add(m)
                }
                is Note -> {
                    notes.add(m)
                }
                is Album -> {
                    albums.add(m)
                }
                is Poll -> {
                    polls.add(m)
                }
                is Doc -> {
                    when {
                        // The gif check comes first, so a doc that is a gif and also has
                        // `audio_msg` or `graffiti` lands only in `gifs`. Docs matching none of
                        // the three conditions go to `docs`.
                        m.isGif -> {
                            gifs.add(m)
                        }
                        m.audio_msg != null -> {
                            audioMsgs.add(m)
                        }
                        m.graffiti != null -> {
                            graffities.add(m)
                        }
                        else -> {
                            docs.add(m)
                        }
                    }
                }
                is Sticker -> {
                    stickers.add(m)
                }
                is Post -> {
                    posts.add(m)
                }
                is Gift -> {
                    gifts.add(m)
                }
                is CommentAttachment -> {
                    comments.add(m)
                }
            }
        }
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(jsonObject: JSONObject, apiVersion: Int) : super() {
        // Each field is set only when its key is present. Missing keys leave the defaults of 0 or
        // null.
        if (jsonObject.has("id")) this.messageId = jsonObject.optInt("id")
        if (jsonObject.has("date")) this.date = jsonObject.optLong("date")
        if (jsonObject.has("from_id")) this.from_id = jsonObject.optInt("from_id")
        if (jsonObject.has("conversation_message_id")) this.conversation_message_id = jsonObject.optInt("conversation_message_id")
        if (jsonObject.has("peer_id")) this.peer_id = jsonObject.optLong("peer_id")
        if (jsonObject.has("text")) this.text = jsonObject.optString("text")
        val attachmentsArray = jsonObject.optJSONArray("attachments")
        if (attachmentsArray != null) attachments.fill(attachmentsArray)

        val geo = jsonObject.optJSONObject("geo")
        if (geo != null) this.geo = Conversation.Geo(geo)

        val fwdMessagesArray = jsonObject.optJSONArray("fwd_messages")
        if (fwdMessagesArray != null) {
            val count = fwdMessagesArray.length()
            for (i in 0 until count) {
                // Each forwarded element is parsed as a full `Message` with the same API version.
                fwd_messages.add(Message(fwdMessagesArray.optJSONObject(i), apiVersion))
            }
        }
        // This must run after `attachments` is filled, or the typed lists stay empty.
        parseAttachments()
    }

    /**
     * The write order here must match the read order in the Parcel constructor. The typed
     * attachment lists are not written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(messageId)
        dest.writeLong(date)
        dest.writeInt(from_id)
        dest.writeInt(conversation_message_id)
        dest.writeLong(peer_id)
        dest.writeString(text)
        dest.writeParcelable(attachments, flags)
        dest.writeParcelable(geo, flags)
        dest.writeParcelable(fwd_messages, flags)
        dest.writeParcelable(from, flags)
    }

    constructor(parcel: Parcel) : super() {
        messageId = parcel.readInt()
        date = parcel.readLong()
        from_id = parcel.readInt()
        conversation_message_id = parcel.readInt()
        peer_id = parcel.readLong()
        text = parcel.readString()
        // A null parcelable falls back to an empty collection, so `parseAttachments` can always
        // iterate.
        attachments = parcel.readParcelable(Attachments::class.java.classLoader)
                ?: Attachments()
        geo = parcel.readParcelable(Conversation.Geo::class.java.classLoader)
        fwd_messages = parcel.readParcelable(VKList::class.java.classLoader) ?: VKList()
        from = parcel.readParcelable(VKApiOwner::class.java.classLoader)

        // This rebuilds the typed lists, which are not carried in the Parcel.
        parseAttachments()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PinnedMessage> = object : Parcelable.Creator<PinnedMessage> {
            override fun createFromParcel(parcel: Parcel): PinnedMessage {
                return PinnedMessage(parcel)
            }

            override fun newArray(size: Int): Array<PinnedMessage?> {
                // Each slot gets an empty `PinnedMessage` instead of staying null.
                val pinned_messages = arrayOfNulls<PinnedMessage>(size)
                for (i in 0 until size)
                    pinned_messages[i] = PinnedMessage()
                return pinned_messages
            }
        }
    }
}
