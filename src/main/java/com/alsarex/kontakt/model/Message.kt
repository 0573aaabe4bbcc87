/*
 * Models one VK conversation message, built from API JSON, from a Parcel, or empty. JSON and
 * parcel construction both end by deriving state: parseAttachments sorts the generic attachments
 * list into typed lists (served through the CollageSource getters and used by previews), and
 * createMentionMap parses mentions from text. setUsers then resolves sender, peer and action
 * member from profile and group maps, recursing into forwarded and reply messages. writeToParcel
 * and the Parcel constructor must keep the same field order. Nested Geo and Action carry location
 * and service-action data, and the companion supplies a Gson serializer for User and the
 * Parcelable CREATOR.
 */
package com.alsarex.kontakt.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import app.kontakt.extensions.buildAttachmentSummary
import app.kontakt.extensions.formatActionText
import app.kontakt.extensions.pluralize
import app.res.MentionsParser
import com.alsarex.kontakt.R
import com.alsarex.kontakt.vk.api.model.VKApiNewsItem
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKApiOwner
import com.vk.sdk.api.model.VKAttachments
import com.vk.sdk.api.model.VKList
import lists.ListUtils
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import org.json.JSONException
import org.json.JSONObject
import ui.callback.CollageSource
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.HashMap

/**
 * Identifiable is met by getId returning messageId. attachments is the source list, and the typed
 * lists below are rebuilt from it by parseAttachments, so they go stale if attachments is changed
 * without calling parseAttachments again.
 */
open class Message : VKApiModel, Identifiable, CollageSource {

    /**
     * Id сообщения
     */
    var messageId: Int = 0

    /**
     * Дата отправки
     */
    var date: Long = 0

    /**
     * Идентификатор диалога для сообщения
     */
    var peerId: Long = 0

    /**
     * Id отправителя сообщения
     */
    var fromId: Int = 0

    /**
     * Тект сообщения
     */
    var text: String? = null

    /**
     * Идентификатор сообщения (random_id)
     */
    var randomId: Int = 0

    /**
     * Отмечено ли сообщение как важное
     */
    var important: Boolean = false

    /**
     * [VKApiNewsitemPlace]
     */
    var geo: VKApiNewsItem.VKApiNewsitemPlace? = null
    /**
     * Raw "payload" string from the JSON, passed through the parcel unchanged.
     */
    var payload: String? = null

    /**
     * [Attachments]
     */
    var attachments = Attachments()

    /**
     * Пересланные сообщения
     */
    var fwdMessages = VKList<Message>()

    /**
     * [Photo]
     */
    var photos =  VKList<Photo>()

    /**
     * [Video]
     */
    var videos =  VKList<Video>()

    /**
     *  [Audio]
     */
    var audios =  VKList<Audio>()

    /**
     * [Link]
     */
    var links =  VKList<Link>()

    /**
     * [Doc]
     */
    var docs =  VKList<Doc>()

    /**
     * Гифки
     */
    var gifs =  VKList<Doc>()

    /**
     * [Note]
     */
    var notes =  VKList<Note>()

    /**
     * [Poll]
     */
    var polls =  VKList<Poll>()

    /**
     * [Album]
     */
    var albums =  VKList<Album>()

    /**
     * [Sticker]
     */
    var stickers = VKList<Sticker>()

    /**
     * [Post]
     */
    var posts = VKList<Post>()

    /**
     * [CommentAttachment]
     */
    var comments =  VKList<CommentAttachment>()

    /**
     * [Product]
     */
    var product: Product?= null

    /**
     * [Gift]
     */
    var gifts = VKList<Gift>()

    /**
     * [AudioMessage]
     */
    var audioMsgs = VKList<AudioMessage>()

    /**
     * [Graffiti]
     */
    var graffities = VKList<Graffiti>()

    /**
     * Returned as-is by getCollageObject. It is not written to the parcel, so a message restored
     * from a Parcel starts with an empty collage.
     */
    var collage = ArrayList<Pair<VKAttachments.VKApiAttachment, Post.KLayoutSize>>()

    /**
     * [Message]
     */
    var reply_message: Message? = null

    /**
     * Set only by setUsers: a positive fromId is looked up in profiles, a negative one in groups
     * by its absolute value.
     */
    var from: VKApiOwner? = null

    /**
     * Set by setUsers from peerId; only ids 1..1999999999 count as users and negative ids as
     * groups, so a larger positive peerId leaves peer unchanged.
     */
    var peer: VKApiOwner? = null

    /**
     * No JSON constructor here sets this; it only travels through the parcel.
     */
    var conversation: Conversation? = null
    /**
     * Resolved by setUsers from action.member_id with the same sign rule as from.
     */
    var actionUser: VKApiOwner? = null

    /**
     * [Action]
     */
    var action: Action? = null

    /**
     * Default false; kept only through the parcel.
     */
    var isLoadedLikes = false

    /**
     * Derived from text by createMentionMap; not parcelled, but rebuilt by the parcel constructor.
     */
    var mentionsMap: Mentions? = null

    /**
     * Copying text into a local lets the null check smart-cast a mutable property; null or empty
     * text leaves mentionsMap unchanged.
     */
    private fun createMentionMap() {
        val txt = text

        if (!txt.isNullOrEmpty())
            mentionsMap = MentionsParser.parse(txt)
    }

    /**
     * [parseAttachments]
     */
    private fun parseAttachments() {
        // очищаем массивы вложений
        photos.clear()
        // Clearing each typed list first lets this run again on the same object without
        // duplicating entries, as the parcel constructor does after reading attachments.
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

        // получаем вложения
        for (attachment in attachments) {
            // A when takes only the first matching branch, so order matters: a Doc with isGif
            // lands in gifs and never reaches the later Doc branch, while other Docs go to docs. A
            // CommentAttachment with a null comment and any type matching no branch stay only in
            // attachments. product is overwritten, so the last Product wins. Example: [Photo, gif
            // Doc, plain Doc] gives photos 1, gifs 1, docs 1.
            when {
                // фото
                attachment is Photo -> photos.add(attachment)
                // видео
                attachment is Video -> videos.add(attachment)
                // ссылка
                attachment is Link -> links.add(attachment)
                // аудио
                attachment is Audio -> audios.add(attachment)
                // заметка
                attachment is Note -> notes.add(attachment)
                // альбом
                attachment is Album -> albums.add(attachment)
                // фотоопрос
                attachment is Poll -> polls.add(attachment)
                // гифка
                attachment is Doc && attachment.isGif -> gifs.add(attachment)
                // вуалное сообщение
                attachment is AudioMessage -> audioMsgs.add(attachment)
                // граффити
                attachment is Graffiti -> graffities.add(attachment)
                // документы
                attachment is Doc -> docs.add(attachment)
                // стикеры
                attachment is Sticker -> stickers.add(attachment)
                // пост
                attachment is Post -> posts.add(attachment)
                // подарки
                attachment is Gift -> gifts.add(attachment)
                // вложения комментариев
                attachment is CommentAttachment && attachment.comment != null -> comments.add(attachment)
                // товар
                attachment is Product -> product = attachment
            }
        }
    }

    /**
     * Interface implementation CollageSource
     * [getCollagePhotos]
     */
    override fun getCollagePhotos(): VKList<Photo> = photos

    /**
     * [getCollageVideos]
     */
    override fun getCollageVideos(): VKList<Video> = videos


    /**
     * [getCollageGifs]
     */
    override fun getCollageGifs(): VKList<Doc> = gifs

    /**
     * [getCollageObject]
     */
    override fun getCollageObject(): ArrayList<Pair<VKAttachments.VKApiAttachment, Post.KLayoutSize>> = collage

    /**
     * [getId]
     */
    override fun getId(): Int = messageId

    /**
     * Проверить, содержит ли сообщение вложения (кроме постов и комментариев), пересланные сообщения или ответ на сообщение
     * [isMatchParent]
     */
    val isMatchParent: Boolean
        get() = (comments.size + posts.size) != attachments.size && attachments.size > 0 || fwdMessages.size > 0 || reply_message != null

    /**
     * [isOut]
     */
    var isOut: Boolean = false

    /**
     * Подставляет отправителя, собеседника и участника действия из словарей профилей и групп
     * [setUsers]
     */
    fun setUsers(c: Context?, profiles: HashMap<Int, User>?, groups: HashMap<Int, Group>?) {
        // Either map being null returns at once, which also skips recursion into forwarded and
        // reply messages and formatActionText.
        if (profiles == null || groups == null) {
            return
        }

        // The sign of fromId picks the map; zero matches neither branch and leaves from as it was.
        // Example: fromId -15 looks up groups[15].
        if (fromId > 0) {
            profiles[fromId]?.let { from = it }
        } else if (fromId < 0) {
            groups[-fromId]?.let { from = it }
        }

        // The upper bound keeps peerId within Int before toInt. Example: peerId 2000000005 is
        // outside the range and not negative, so peer keeps its old value.
        if (peerId in 1..1999999999) {
            profiles[peerId.toInt()]?.let { peer = it }
        } else if (peerId < 0) {
            // The value is converted to Int before negating. Example: peerId -20 looks up
            // groups[20].
            groups[-peerId.toInt()]?.let { peer = it }
        }

        // A missing action yields 0, which matches neither branch and leaves actionUser untouched.
        val actId = action?.member_id ?: 0
        if (actId > 0) {
            profiles[actId]?.let { actionUser = it }
        } else if (actId < 0) {
            groups[-actId]?.let { actionUser = it }
        }

        // Forwarded messages get the same maps and context; deeper nesting is handled by each
        // message's own recursion.
        for (m in fwdMessages)
            m.setUsers(c, profiles, groups)

        reply_message?.setUsers(c, profiles, groups)

        // Called after from, peer and actionUser are assigned; c may be null at this point.
        formatActionText(c)
    }

    /**
     * Представляет сообщение как строку, которую можно показать пользователю.
     * [getPreviewText]
     */
    fun getPreviewText(c: Context): String {
        // Branch order decides the preview: attachments, then forwarded messages, reply, geo,
        // plain text, and a generic fallback. A reply with text shows only the reply label, since
        // that branch ignores text.
        var str: String
        if (attachments.size > 0) {
            // The generic attachment label is used when buildAttachmentSummary returns null.
            str = buildAttachmentSummary(this, c) ?: c.getString(R.string.dialogs_attachment)
            if (!text.isNullOrEmpty())
                str += "\n" + text
        } else if (fwdMessages.size > 0) {
            val n = fwdMessages.size
            // pluralize chooses the word form for n from the string array. Example: 3 forwarded
            // messages and text "hi" give "3 " plus the lowercased form, then a line break and
            // "hi".
            str = n.toString() + " " + n.pluralize(c.resources.getStringArray(R.array.number_fwd_msg)).lowercase()
            if (!text.isNullOrEmpty())
                str += "\n" + text
        } else if (reply_message != null) {
            str = c.getString(R.string.reply_msg)
        } else if (geo != null) {
            // Without a place title the result still ends with ": ".
            str = c.getString(R.string.messages_geo) + ": " + (geo?.place?.title ?: "")
            if (!text.isNullOrEmpty())
                str += "\n" + text
        } else if (!text.isNullOrEmpty())
            // The elvis only satisfies the String type; this branch runs only when text is
            // non-empty.
            str = text ?: ""
        else
            str = c.getString(R.string.dialogs_another)

        return str
    }

    /**
     * Returns ids of forwarded messages separated by commas.
     */
    fun toForwardedMessagesString(): String {
        // Each id comes from getId, i.e. messageId. Example: forwarded ids 5 and 7 are passed to
        // ListUtils.joinToString with "," as separator.
        val msgs = ArrayList<Int>()
        for (m in fwdMessages)
            msgs.add(m.id)

        return ListUtils.joinToString(msgs, ",")
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change to one must be
     * mirrored in the other.
     */
    constructor(parcel: Parcel) : super() {
        messageId = parcel.readInt()
        date = parcel.readLong()
        peerId = parcel.readLong()
        fromId = parcel.readInt()
        text = parcel.readString()
        randomId = parcel.readInt()
        important = parcel.readByte() != 0.toByte()
        geo = parcel.readParcelable(Geo::class.java.classLoader)
        payload = parcel.readString()
        // A null parcelable keeps the default empty Attachments rather than storing null.
        attachments = parcel.readParcelable(Attachments::class.java.classLoader) ?: attachments
        fwdMessages = parcel.readParcelable(VKList::class.java.classLoader) ?: fwdMessages
        reply_message = parcel.readParcelable(Message::class.java.classLoader)
        from = parcel.readParcelable(VKApiOwner::class.java.classLoader)
        peer = parcel.readParcelable(VKApiOwner::class.java.classLoader)
        conversation = parcel.readParcelable(VKApiOwner::class.java.classLoader)
        actionUser = parcel.readParcelable(VKApiOwner::class.java.classLoader)
        // updateTime sits between actionUser and action, matching the write order.
        updateTime = parcel.readLong()
        action = parcel.readParcelable(Action::class.java.classLoader)
        isOut = parcel.readByte() != 0.toByte()
        isLoadedLikes = parcel.readByte() != 0.toByte()

        // State that is not parcelled is rebuilt here: mentions from text and the typed lists from
        // attachments.
        createMentionMap()
        parseAttachments()
    }

    /**
     * Used by every JSON constructor through this() and by CREATOR.newArray.
     */
    constructor() : super()

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes scalars, then nested parcelables, then the flags. Typed lists, product, collage and
     * mentionsMap are not written.
     */
    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeInt(messageId)
        parcel.writeLong(date)
        parcel.writeLong(peerId)
        parcel.writeInt(fromId)
        parcel.writeString(text)
        parcel.writeInt(randomId)
        // Booleans are stored as bytes 1 or 0, and the reader treats any non-zero byte as true.
        parcel.writeByte((if (important) 1 else 0).toByte())
        parcel.writeParcelable(geo, i)
        parcel.writeString(payload)
        parcel.writeParcelable(attachments, i)
        parcel.writeParcelable(fwdMessages, i)
        parcel.writeParcelable(reply_message, i)
        parcel.writeParcelable(from, i)
        parcel.writeParcelable(peer, i)
        parcel.writeParcelable(conversation, i)
        parcel.writeParcelable(actionUser, i)
        parcel.writeLong(updateTime)
        parcel.writeParcelable(action, i)
        parcel.writeByte((if (isOut) 1 else 0).toByte())
        parcel.writeByte((if (isLoadedLikes) 1 else 0).toByte())
    }

    /**
     * Location value holding type, coordinates and place, built from JSON or a Parcel.
     */
    class Geo() : VKApiModel() {
        var type: String? = null
        var latitude: Double = 0.toDouble()
        var longitude: Double = 0.toDouble()
        var place: Conversation.Place? = null

        /**
         * Each key is read only when present, so missing keys keep the defaults: null type and 0.0
         * coordinates.
         */
        constructor(jsonObject: JSONObject) : this() {
            if (jsonObject.has("type"))
                type = jsonObject.optString("type")

            // Coordinates sit in a nested object; when it is absent both values stay 0.0.
            val coorninatesObj = jsonObject.optJSONObject("coordinates")
            if (coorninatesObj != null) {
                if (coorninatesObj.has("latitude"))
                    latitude = coorninatesObj.optDouble("latitude")

                if (coorninatesObj.has("longitude"))
                    longitude = coorninatesObj.optDouble("longitude")
            }

            val placeObj = jsonObject.optJSONObject("place")
            if (placeObj != null)
                place = Conversation.Place(placeObj)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Same order as the Parcel constructor below: type, latitude, longitude, place.
         */
        override fun writeToParcel(parcel: Parcel, i: Int) {
            parcel.writeString(type)
            parcel.writeDouble(latitude)
            parcel.writeDouble(longitude)
            parcel.writeParcelable(place, i)
        }

        constructor(parcel: Parcel) : this() {
            type = parcel.readString()
            latitude = parcel.readDouble()
            longitude = parcel.readDouble()
            place = parcel.readParcelable(Conversation.Place::class.java.classLoader)
        }

        companion object {
            @JvmField
            var CREATOR: Parcelable.Creator<Geo> = object : Parcelable.Creator<Geo> {
                override fun createFromParcel(parcel: Parcel): Geo {
                    return Geo(parcel)
                }

                // Every slot gets an empty Geo instead of null.
                override fun newArray(i: Int): Array<Geo?> {
                    val aRes = arrayOfNulls<Geo>(i)
                    for (n in 0 until i)
                        aRes[n] = Geo()

                    return aRes
                }
            }
        }
    }

    /**
     * update_time
     */
    var updateTime: Long = 0

    /**
     * Service action attached to a message; setUsers resolves its member_id into actionUser.
     */
    class Action() : VKApiModel() {
        var type: String? = null
        var member_id: Int = 0
        var text: String? = null
        var email: String? = null
        var photo_50: String? = null
        var photo_100: String? = null
        var photo_200: String? = null
        var conversation_message_id: Int = 0
        var message: String? = null

        /**
         * First non-null of photo_50, photo_100, photo_200. Example: only photo_200 set returns
         * photo_200; all null returns null.
         */
        val chatPhoto: String?
            get() = if (photo_50 != null) photo_50 else if (photo_100 != null) photo_100 else photo_200

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Field order here must match the Parcel constructor below.
         */
        override fun writeToParcel(parcel: Parcel, i: Int) {
            parcel.writeString(type)
            parcel.writeInt(member_id)
            parcel.writeString(text)
            parcel.writeString(email)
            parcel.writeString(photo_50)
            parcel.writeString(photo_100)
            parcel.writeString(photo_200)
            parcel.writeInt(conversation_message_id)
            parcel.writeString(message)
        }

        constructor(parcel: Parcel) : this() {
            type = parcel.readString()
            member_id = parcel.readInt()
            text = parcel.readString()
            email = parcel.readString()
            photo_50 = parcel.readString()
            photo_100 = parcel.readString()
            photo_200 = parcel.readString()
            conversation_message_id = parcel.readInt()
            message = parcel.readString()
        }

        /**
         * Keeps the raw JSON in fields, as the Message constructors do.
         */
        constructor(jsonObject: JSONObject) : this() {
            fields = jsonObject

            if (jsonObject.has("type"))
                type = jsonObject.optString("type")

            /**
             * Идентификатор пользователя или сообщества*/
            if (jsonObject.has("member_id"))
                member_id = jsonObject.optInt("member_id")

            if (jsonObject.has("email"))
                email = jsonObject.optString("email")

            if (jsonObject.has("text"))
                text = jsonObject.optString("text")

            if (jsonObject.has("photo_50"))
                photo_50 = jsonObject.optString("photo_50")

            if (jsonObject.has("photo_100"))
                photo_100 = jsonObject.optString("photo_100")

            if (jsonObject.has("photo_200"))
                photo_200 = jsonObject.optString("photo_200")

            if (jsonObject.has("conversation_message_id"))
                conversation_message_id = jsonObject.optInt("conversation_message_id")

            if (jsonObject.has("message"))
                message = jsonObject.optString("message")
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Action> {
                override fun createFromParcel(parcel: Parcel): Action {
                    return Action(parcel)
                }

                // Unlike Geo and Message, this newArray leaves every slot null.
                override fun newArray(i: Int): Array<Action?> {
                    return arrayOfNulls(i)
                }
            }
        }
    }

    /**
     * Takes self_id for responses without "out": isOut then becomes fromId == self_id. Example:
     * fromId 42 and self_id 42 give true; "out": 0 gives false whatever the ids.
     */
    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(jsonObject: JSONObject, self_id: Int) : this() {
        // Stores the raw JSON on the model before reading individual keys.
        fields = jsonObject

        if (jsonObject.has("id"))
            messageId = jsonObject.optInt("id")

        if (jsonObject.has("date"))
            date = jsonObject.optLong("date")

        if (jsonObject.has("peer_id"))
            peerId = jsonObject.optLong("peer_id")

        if (jsonObject.has("from_id"))
            fromId = jsonObject.optInt("from_id")

        if (jsonObject.has("text"))
            text = jsonObject.optString("text")

        if (jsonObject.has("random_id"))
            randomId = jsonObject.optInt("random_id")

        // optJSONArray yields null when the key is missing or not an array, leaving attachments
        // empty.
        val attachmentsArray = jsonObject.optJSONArray("attachments")
        if (attachmentsArray != null)
            // attachments must be filled before parseAttachments so the typed lists reflect them.
            attachments.fill(attachmentsArray)

        /**
         * [parseAttachments]
         */
        parseAttachments()

        // Defaults to false if the value cannot be read as a boolean.
        if (jsonObject.has("important"))
            important = jsonObject.optBoolean("important", false)

        // A missing or non-object "geo" leaves geo null.
        val geoObj = jsonObject.optJSONObject("geo")
        if (geoObj != null)
            geo = VKApiNewsItem.VKApiNewsitemPlace(geoObj)

        if (jsonObject.has("payload"))
            payload = jsonObject.optString("payload")

        val forwArray = jsonObject.optJSONArray("fwd_messages")
        if (forwArray != null)
            // The range is empty when the array is empty. Each forwarded message gets the same
            // self_id, so its isOut can fall back to the same comparison.
            for (a in (0..forwArray.length().dec()).step(1))
                fwdMessages.add(Message(forwArray.optJSONObject(a), self_id))

        val replyMsgObj = jsonObject.optJSONObject("reply_message")
        if (replyMsgObj != null)
            // The reply uses the constructor without self_id, so its isOut stays false unless
            // the reply JSON has "out".
            reply_message = Message(replyMsgObj)

        // Only an object-valued "action" produces an Action, so setUsers later sees member_id 0
        // for messages without one.
        val actionObj = jsonObject.optJSONObject("action")
        if (actionObj != null)
            action = Action(actionObj)

        if (jsonObject.has("update_time"))
            updateTime = jsonObject.optLong("update_time")

        /**
         * out
         * 0 — входящее,
         * 1 — исходящее
         * */
        isOut = if (jsonObject.has("out")) jsonObject.optInt("out") == 1 else fromId == self_id

        // Runs after text is set, so mentions reflect the parsed text.
        createMentionMap()
    }

    /**
     * Without self_id, isOut changes only when the JSON has "out" and otherwise stays false;
     * forwarded messages here also use this constructor.
     */
    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(jsonObject: JSONObject) : this() {
        fields = jsonObject

        if (jsonObject.has("id"))
            messageId = jsonObject.optInt("id")

        if (jsonObject.has("date"))
            date = jsonObject.optLong("date")

        if (jsonObject.has("peer_id"))
            peerId = jsonObject.optLong("peer_id")

        if (jsonObject.has("from_id"))
            fromId = jsonObject.optInt("from_id")

        if (jsonObject.has("text"))
            text = jsonObject.optString("text")

        if (jsonObject.has("random_id"))
            randomId = jsonObject.optInt("random_id")

        val attachmentsArray = jsonObject.optJSONArray("attachments")
        if (attachmentsArray != null)
            attachments.fill(attachmentsArray)

        /**
         * [parseAttachments]
         */
        parseAttachments()

        if (jsonObject.has("important"))
            important = jsonObject.optBoolean("important", false)

        val geoObj = jsonObject.optJSONObject("geo")
        if (geoObj != null)
            geo = VKApiNewsItem.VKApiNewsitemPlace(geoObj)

        if (jsonObject.has("payload"))
            payload = jsonObject.optString("payload")

        val forwArray = jsonObject.optJSONArray("fwd_messages")
        if (forwArray != null)
            for (a in (0..forwArray.length().dec()).step(1))
                // The range is empty for an empty array; each element goes through this same
                // constructor.
                fwdMessages.add(Message(forwArray.optJSONObject(a)))

        val replyMsgObj = jsonObject.optJSONObject("reply_message")
        if (replyMsgObj != null)
            reply_message = Message(replyMsgObj)

        val actionObj = jsonObject.optJSONObject("action")
        if (actionObj != null)
            action = Action(actionObj)

        if (jsonObject.has("update_time"))
            updateTime = jsonObject.optLong("update_time")

        /**
         * out
         * 0 — входящее,
         * 1 — исходящее
         * */
        if (jsonObject.has("out"))
            // Only the value 1 means outgoing; any other value gives false.
            isOut = jsonObject.optInt("out") == 1

        createMentionMap()
    }

    /**
     * Parses, then resolves owners; the non-null maps mean setUsers never takes its early return
     * here.
     */
    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(c: Context?, jsonObject: JSONObject, profiles: HashMap<Int, User>, groups: HashMap<Int, Group>) : this(jsonObject) {
        setUsers(c, profiles, groups)
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(c: Context?, jsonObject: JSONObject, profiles: HashMap<Int, User>, groups: HashMap<Int, Group>, self_id: Int) : this(jsonObject, self_id) {
        setUsers(c, profiles, groups)
    }

    /**
     * Parcelable
     * [CREATOR]
     */
    companion object {
        /**
         * Returns class-serializer pairs; the only one here turns a User into first_name,
         * last_name and id.
         */
        fun getGsonSerializers(): List<Pair<Class<*>, Any>> {
            return ArrayList<Pair<Class<*>, Any>>().apply {
                add(
                    Pair(
                    User::class.java, object: JsonSerializer<User> {
                            override fun serialize(user: User?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
                                // A null User serializes to a null JsonElement.
                                if (user == null) {
                                   return null
                                }

                                val json = JsonObject().apply {
                                    addProperty("first_name", user.first_name)
                                    addProperty("last_name", user.last_name)
                                    addProperty("id", user.id)
                                }
                                return json
                            }
                        }
                ))
            }
        }

        /**
         * Parcelable entry point; createFromParcel delegates to the Parcel constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Message> = object : Parcelable.Creator<Message> {
            override fun createFromParcel(`in`: Parcel): Message {
                return Message(`in`)
            }

            // Every slot is filled with an empty Message instead of being left null.
            override fun newArray(size: Int): Array<Message?> {
                val aRes = arrayOfNulls<Message>(size)
                for (n in 0 until size)
                    aRes[n] = Message()

                return aRes
            }
        }
    }
}
