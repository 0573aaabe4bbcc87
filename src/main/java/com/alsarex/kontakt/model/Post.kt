package com.alsarex.kontakt.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import ui.callback.CollageSource
import com.alsarex.kontakt.vk.api.model.VKApiNewsItem
import com.vk.sdk.api.model.VKApiOwner
import com.vk.sdk.api.model.VKAttachments
import com.vk.sdk.api.model.VKList
import app.kontakt.extensions.getPostAttachmentsSummary
import app.kontakt.extensions.truncateText
import app.res.MentionsParser
import org.json.JSONObject

/**
 * Feed or wall item built either from API JSON or from a Parcel. Both paths end by rebuilding the
 * mention maps from the text.
 */
class Post : VKApiNewsItem, CollageSource {
    var mentionsMap: Mentions? = null
    var shortMentionsMap: Mentions? = null
    var photos: VKList<Photo> = VKList()
    var videos: VKList<Video> = VKList()
    var audios: VKList<Audio> = VKList()
    var links: VKList<Link> = VKList()
    var docs: VKList<Doc> = VKList()
    var graffities: VKList<Doc> = VKList()
    var gifs: VKList<Doc> = VKList()
    var notes: VKList<Note> = VKList()
    var polls: VKList<Poll> = VKList()
    var albums: VKList<Album> = VKList()
    var comments: VKList<Comment> = VKList()
    var vkAttachments: Attachments = Attachments()
    var collage: java.util.ArrayList<eg.IntStringPair<VKAttachments.VKApiAttachment, KLayoutSize>> = arrayListOf()
    var owner_id: Int = 0;
    var owner: VKApiOwner? = null
    var signer: VKApiOwner? = null
    var from: VKApiOwner? = null
    var access_key: String? = null
    var isLoadedLikes = false
    var isFavorite = false

    // product
    var product: Product? = null

    var reposts: VKList<Post> = VKList()

    constructor() : super()

    constructor(source: JSONObject) : super() {
        super.parse(source)

        // Owner falls back from owner_id to source_id to to_id. Each step runs only while the
        // value is still 0, so a value already set by super.parse is kept.
        if (owner_id == 0) owner_id = source.optInt("owner_id")
        if (owner_id == 0) owner_id = source_id
        if (owner_id == 0) owner_id = to_id
        if (id == 0) iid = post_id
        if (from_id == 0) from_id = source_id

        source.optJSONArray("attachments")?.let {
            vkAttachments.fill(it)

            // Only the first Product attachment is kept here. Any later ones stay only in
            // vkAttachments.
            for (attach in vkAttachments) {
                if (attach is Product) {
                    product = attach
                    break
                }
            }
        }

        // Each copy_history entry becomes a nested Post through this same constructor, so reposts
        // of reposts are parsed recursively.
        source.optJSONArray("copy_history")?.let {
            for ( i in 0 until it.length()) {
                reposts.add(Post(it.optJSONObject(i)))
            }
        }

        // For photo and video items the item JSON itself describes the media, so it is added as an
        // attachment.
        when (type_string) {
            "photo" -> vkAttachments.add(Photo(source))
            "video" -> vkAttachments.add(Video(source))
        }

        isFavorite = source.optBoolean("is_favorite", false)

        createMentionMap()
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. A mismatch shifts every
     * later value.
     */
    constructor(parcel: Parcel) : super(parcel) {
        owner_id = parcel.readInt()
        owner = parcel.readParcelable(VKApiOwner::class.java.classLoader)
        signer = parcel.readParcelable(VKApiOwner::class.java.classLoader)
        from = parcel.readParcelable(VKApiOwner::class.java.classLoader)

        // A null list in the parcel leaves the default empty list in place.
        parcel.readParcelable<VKList<Post>>(VKList::class.java.classLoader)?.let {
            reposts = it
        }

        photos = parcel.readParcelable(VKList::class.java.classLoader) ?: VKList()
        videos = parcel.readParcelable(VKList::class.java.classLoader) ?: VKList()
        audios = parcel.readParcelable(VKList::class.java.classLoader) ?: VKList()
        links = parcel.readParcelable(VKList::class.java.classLoader) ?: VKList()
        docs = parcel.readParcelable(VKList::class.java.classLoader) ?: VKList()
        gifs = parcel.readParcelable(VKList::class.java.classLoader) ?: VKList()
        notes = parcel.readParcelable(VKList::class.java.classLoader) ?: VKList()
        polls = parcel.readParcelable(VKList::class.java.classLoader) ?: VKList()
        albums = parcel.readParcelable(VKList::class.java.classLoader) ?: VKList()
        comments = parcel.readParcelable(VKList::class.java.classLoader) ?: VKList()
        graffities = parcel.readParcelable(VKList::class.java.classLoader) ?: VKList()

        access_key = parcel.readString()
        vkAttachments = parcel.readParcelable(Attachments::class.java.classLoader) ?: Attachments()
        isLoadedLikes = parcel.readByte() != 0.toByte()
        isFavorite = parcel.readByte() != 0.toByte()

        // Mention maps are not written to the parcel, so they are rebuilt from the text.
        createMentionMap()
    }

    fun canShowPostDetails(): Boolean {
        // Returns false only for photo-type items with more than one photo. A null type counts as
        // not photo.
        return !(type_string?.contains("photo") ?: false) || news_photos.size <= 1
    }


    fun createMentionMap() {
        if (text.isNotEmpty()) {
            mentionsMap = MentionsParser.parse(text)

            // Texts over 250 characters get a separate truncated map ending in the show-more
            // marker. Shorter texts share one map instance, and empty text leaves both maps
            // untouched.
            shortMentionsMap = if (text.length > 250) {
                MentionsParser.parse(text.truncateText(250) + "\n#ShowMoreString#")
            } else {
                mentionsMap
            }
        }
    }

    override val collageObject: java.util.ArrayList<eg.IntStringPair<VKAttachments.VKApiAttachment, KLayoutSize>>
        get() = collage
    override val collagePhotos: VKList<Photo>?
        get() = photos
    override val collageVideos: VKList<Video>?
        get() = videos
    override val collageGifs: VKList<Doc>?
        get() = gifs

    fun getPreviewText(c: Context): String? {
        return if (text.isEmpty()) {
            // An empty post shows an attachments summary instead, or the empty text if there is
            // none.
            getPostAttachmentsSummary(c) ?: text
        } else
            text
    }

    override fun toAttachmentString(): CharSequence {
        // With type "wall", owner_id -1 and id 5 this gives "wall-1_5".
        return type + owner_id + "_" + id
    }

    fun urlString(): String {
        return "https://vk.com/feed?w=" + toAttachmentString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(owner_id)
        dest.writeParcelable(owner, flags)
        dest.writeParcelable(signer, flags)
        dest.writeParcelable(from, flags)
        dest.writeParcelable(reposts, flags)
        dest.writeParcelable(photos, flags)
        dest.writeParcelable(videos, flags)
        dest.writeParcelable(audios, flags)
        dest.writeParcelable(links, flags)
        dest.writeParcelable(docs, flags)
        dest.writeParcelable(gifs, flags)
        dest.writeParcelable(notes, flags)
        dest.writeParcelable(polls, flags)
        dest.writeParcelable(albums, flags)
        dest.writeParcelable(comments, flags)
        dest.writeParcelable(graffities, flags)
        dest.writeString(access_key)
        dest.writeParcelable(vkAttachments, flags)
        // Each boolean is written as one byte, and the reader treats any non-zero byte as true.
        dest.writeByte(if (isLoadedLikes) 1.toByte() else 0.toByte())
        dest.writeByte(if (isFavorite) 1.toByte() else 0.toByte())
    }

    class KLayoutSize {
        var width: Int = 0
        var height: Int = 0
        var leftMargin: Int = 0
        var topMargin: Int = 0
        var leftTopCorner: Boolean = false
        var leftBottomCorner: Boolean = false
        var rightTopCorner: Boolean = false
        var rightBottomCorner: Boolean = false
        var positionInList: Int = -1
        var count: Int = 0
    }

    companion object {

        @JvmField
        var CREATOR: Parcelable.Creator<Post> = object : Parcelable.Creator<Post> {
            override fun createFromParcel(source: Parcel): Post {
                return Post(source)
            }

            override fun newArray(size: Int): Array<Post> {
                // Slots are filled with empty posts because the element type is non-null.
                return Array(size) { Post() }
            }
        }
    }
}
