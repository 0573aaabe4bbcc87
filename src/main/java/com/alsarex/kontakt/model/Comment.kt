/*
 * Models one wall comment, built from a JSON object or restored from a Parcel. Both paths first
 * fill the raw fields. They then call parseAttachments to sort attachments into typed lists and
 * createMentionMap to derive mention maps from text. Replies arrive nested under the thread object
 * and are parsed as child Comment instances, and the three-argument constructor walks that tree to
 * attach authors from lookup maps.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import app.kontakt.extensions.truncateText
import app.res.MentionsParser
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiDocument
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKApiOwner
import com.vk.sdk.api.model.VKAttachments
import com.vk.sdk.api.model.VKList
import org.json.JSONException
import org.json.JSONObject
import ui.callback.CollageSource

class Comment : VKApiModel, Identifiable, CollageSource {
    var commentId: Int = 0
    var from_id: Int = 0
    var post_id: Int = 0
    var owner_id: Int = 0
    var date: Long = 0
    var text = ""
    /**
     * Stays null while text is empty, because createMentionMap only assigns it for non-empty text.
     */
    var mentionsMap: Mentions? = null
    /**
     * For text of 250 characters or fewer this is the same object as mentionsMap.
     */
    var shortMentionsMap: Mentions? = null
    var reply_to_user: Int = 0
    var reply_to_comment: Int = 0
    var likes: Int = 0
    var user_likes: Boolean = false
    var can_like: Boolean = false
    var attachments = Attachments()
    var from: VKApiOwner? = null
    var isLoadedLikes: Boolean = false
    var isSending: Boolean = false
    var isFailedSending: Boolean = false
    var replyToUser: VKApiOwner? = null
    var thread_count: Int = 0
    /**
     * Each reply is a Comment that may hold its own thread_items, so replies form a tree that
     * mirrors the nested JSON.
     */
    var thread_items: VKList<Comment> = VKList()
    /**
     * These flags start true and keep that value when the thread object or its keys are absent.
     */
    var thread_can_post: Boolean = true
    var thread_show_reply_button: Boolean = true
    var thread_groups_can_post: Boolean = true

    var deleted: Boolean = false

    var parents_stack = ArrayList<Int>()

    /**
     * Typed views of attachments, rebuilt by parseAttachments.
     */
    val photos = VKList<Photo>()
    val audios = VKList<Audio>()
    val videos = VKList<Video>()
    val links = VKList<Link>()
    val docs = VKList<Doc>()
    val gifs = VKList<Doc>()
    val stickers = VKList<Sticker>()
    val notes = VKList<Note>()
    val polls = VKList<Poll>()
    val albums = VKList<Album>()
    var audioMsgs = VKList<VKApiDocument>()
    var graffities = VKList<VKApiDocument>()

    /**
     * Not written to the Parcel, so it starts empty on a restored comment.
     */
    var collage = ArrayList<Pair<VKAttachments.VKApiAttachment, Post.KLayoutSize>>()

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(from: JSONObject, profiles: HashMap<Int, User>, groups: HashMap<Int, Group>) : this(from) {
        this.from = if (from_id > 0) profiles[from_id] else groups[-from_id]
        fillComment(profiles, groups, this)
    }

    // Resolves the author of every reply in the thread, recursively.
    private fun fillComment(usersFields: HashMap<Int, User>, groupsFields: HashMap<Int, Group>, comment: Comment) {
        // Recursion depth follows the JSON nesting, and each level uses the same sign rule as the
        // constructor.
        val cnt = comment.thread_items.size
        for (i in 0 until cnt) {
            comment.thread_items[i].from = if (comment.thread_items[i].from_id > 0) usersFields[comment.thread_items[i].from_id] else groupsFields[-comment.thread_items[i].from_id]
            fillComment(usersFields, groupsFields, comment.thread_items[i])
        }
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(from: JSONObject) : super() {
        fields = from
        init(from)
    }

    constructor() : super()

    fun containsOnlySticker(): Boolean {
        // Reads only stickers, so it is true whenever the last parseAttachments call found at
        // least one sticker.
        return !stickers.isEmpty()
    }

    fun createMentionMap() {
        // With empty text both maps keep their previous values, which are null on a freshly built
        // comment.
        if (text.isNotEmpty()) {
            mentionsMap = MentionsParser.parse(text)
            // A 300-character text gets a second map parsed from the truncated text plus a marker
            // line. At 250 characters or fewer, both fields point to one map.
            shortMentionsMap = if (text.length > 250) {
                MentionsParser.parse(text.truncateText(250) + "\n#ShowMoreString#")
            } else {
                mentionsMap
            }
        }
    }

    override fun getId(): Int {
        return commentId
    }

    /**
     * Returns the live list, as do the three getters below, so changes by callers show on this
     * comment.
     */
    override fun getCollageObject(): ArrayList<Pair<VKAttachments.VKApiAttachment, Post.KLayoutSize>> {
        return collage
    }

    override fun getCollagePhotos(): VKList<Photo> {
        return photos
    }

    override fun getCollageVideos(): VKList<Video> {
        return videos
    }

    override fun getCollageGifs(): VKList<Doc> {
        return gifs
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    fun init(from: JSONObject) {
        // optInt and optLong return 0 for missing keys.
        commentId = from.optInt("id")
        from_id = from.optInt("from_id")
        date = from.optLong("date")
        text = from.optString("text")
        reply_to_user = from.optInt("reply_to_user")
        reply_to_comment = from.optInt("reply_to_comment")

        post_id = from.optInt("post_id", 0)
        // An absent owner_id falls back to from_id, so this line must stay after from_id is read.
        owner_id = from.optInt("owner_id", from_id)

        val likesJson = from.optJSONObject("likes")
        // A missing likes object or key gives 0 and false, and a flag is true only when its value
        // is exactly 1.
        likes  = if (likesJson != null && likesJson.has("count")) likesJson.optInt("count") else 0
        user_likes = likesJson != null && likesJson.has("user_likes") && likesJson.optInt("user_likes") == 1
        can_like = likesJson != null && likesJson.has("can_like") && likesJson.optInt("can_like") == 1

        val attachmentsJson = from.optJSONArray("attachments")
        if (attachmentsJson != null) {
            attachments.fill(attachmentsJson)
        }

        val threadJson = from.optJSONObject("thread")
        if (threadJson != null) {
            // Missing keys keep the current value, so on a fresh object count stays 0 and the
            // flags stay true.
            thread_count = threadJson.optInt("count", thread_count)
            val items = threadJson.optJSONArray("items")
            if (items != null) {
                for (i in 0 until items.length()) {
                    // Each reply parses its own nested thread but leaves its author unresolved
                    // until fillComment runs.
                    thread_items.add(Comment(items.optJSONObject(i)))
                }
            }
            thread_can_post = threadJson.optBoolean("can_post", thread_can_post)
            thread_show_reply_button = threadJson.optBoolean("show_reply_button", thread_show_reply_button)
            thread_groups_can_post = threadJson.optBoolean("groups_can_post", thread_groups_can_post)
        }

        deleted = from.optBoolean("deleted", deleted)

        // Must follow attachments.fill and the text read, so the derived lists and maps use the
        // final data.
        parseAttachments()

        createMentionMap()
    }
    fun parseAttachments() {
        // Clearing first keeps repeated calls from duplicating entries.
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

        attachments.forEach {
            if (it is Photo) {
                photos.add(it)
            } else if (it is Video) {
                videos.add(it)
            } else if (it is Link) {
                links.add(it)
            } else if (it is Audio) {
                audios.add(it)
            } else if (it is Note) {
                notes.add(it)
            } else if (it is Album) {
                albums.add(it)
            } else if (it is Poll) {
                polls.add(it)
            } else if (it is Doc && it.isGif()) {
                gifs.add(it)
            } else if (it is Doc && it.audio_msg != null) {
                audioMsgs.add(it)
            } else if (it is Doc && it.graffiti != null) {
                graffities.add(it)
            } else if (it is Doc) {
                docs.add(it)
            } else if (it is Sticker) {
                stickers.add(it)
            }
        }
    }

    override fun describeContents(): Int = 0

    /**
     * Field order must match the Parcel constructor exactly, with each boolean written as one
     * byte, 1 or 0. Typed lists and mention maps are skipped because the reader rebuilds them.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(commentId)
        dest.writeInt(from_id)
        dest.writeInt(post_id)
        dest.writeInt(owner_id)
        dest.writeLong(date)
        dest.writeString(text)
        dest.writeInt(reply_to_user)
        dest.writeInt(reply_to_comment)
        dest.writeInt(likes)
        dest.writeByte((if (user_likes) 1 else 0).toByte())
        dest.writeByte((if (can_like) 1 else 0).toByte())
        dest.writeParcelable(attachments, flags)
        dest.writeParcelable(from, flags)
        dest.writeByte((if (isLoadedLikes) 1 else 0).toByte())
        dest.writeByte((if (isSending) 1 else 0).toByte())
        dest.writeByte((if (isFailedSending) 1 else 0).toByte())
        dest.writeParcelable(replyToUser, flags)
        dest.writeInt(thread_count)
        dest.writeParcelable(thread_items, flags)
        dest.writeByte((if (thread_can_post) 1 else 0).toByte())
        dest.writeByte((if (thread_show_reply_button) 1 else 0).toByte())
        dest.writeByte((if (thread_groups_can_post) 1 else 0).toByte())
        dest.writeByte((if (deleted) 1 else 0).toByte())
    }

    constructor(parcel: Parcel) : super() {
        commentId = parcel.readInt()
        from_id = parcel.readInt()
        post_id = parcel.readInt()
        owner_id = parcel.readInt()
        date = parcel.readLong()
        // A null value falls back to the initializer: empty text, a new Attachments, or an empty
        // thread list.
        text = parcel.readString() ?: text
        reply_to_user = parcel.readInt()
        reply_to_comment = parcel.readInt()
        likes = parcel.readInt()
        user_likes = parcel.readByte().toInt() != 0
        can_like = parcel.readByte().toInt() != 0
        attachments = parcel.readParcelable(Attachments::class.java.classLoader) ?: attachments
        from = parcel.readParcelable(VKApiOwner::class.java.classLoader)
        isLoadedLikes = parcel.readByte().toInt() != 0
        isSending = parcel.readByte().toInt() != 0
        isFailedSending = parcel.readByte().toInt() != 0
        replyToUser = parcel.readParcelable(VKApiOwner::class.java.classLoader)
        thread_count = parcel.readInt()
        thread_items = parcel.readParcelable(VKList::class.java.classLoader) ?: thread_items
        thread_can_post = parcel.readByte().toInt() != 0
        thread_show_reply_button = parcel.readByte().toInt() != 0
        thread_groups_can_post = parcel.readByte().toInt() != 0
        deleted = parcel.readByte().toInt() != 0
        // Rebuilds derived lists and maps from the restored data, as init does.
        parseAttachments()
        createMentionMap()
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Comment> = object : Parcelable.Creator<Comment> {
            override fun createFromParcel(source: Parcel): Comment {
                return Comment(source)
            }

            override fun newArray(size: Int): Array<Comment?> {
                // Fills slots with empty comments rather than nulls.
                val comments = arrayOfNulls<Comment>(size)
                for (i in 0 until size) {
                    comments[i] = Comment()
                }
                return comments
            }
        }
    }
}
