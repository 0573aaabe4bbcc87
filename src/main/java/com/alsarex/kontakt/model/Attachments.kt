/*
 * Holds a list of attachments parsed from VK API JSON and carries it between Android components
 * through a Parcel. JSON enters through the constructors or fill, which pass each element to the
 * parser. The parser picks a model class by the element's "type" string and builds it from the
 * nested object under the matching key, and elements whose type matches none of the constants are
 * dropped. writeToParcel emits a count followed by a type tag and a parcelable for each item, and
 * the Parcel constructor reads that same sequence back, so the two must change together.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.VKApiPostedPhoto
import com.vk.sdk.api.model.VKAttachments
import com.vk.sdk.api.model.VKList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ordered list of mixed attachment models; each element reports its own type through getType,
 * which writeToParcel relies on for the tag it writes.
 */
class Attachments : VKList<VKAttachments.VKApiAttachment> {

    /**
     * Starts empty; CREATOR.newArray also uses this to fill new arrays.
     */
    constructor() {}

    /**
     * Wraps a single attachment object; if its type is not recognised the list stays empty instead
     * of holding a null.
     */
    constructor(from: JSONObject) {
        val attachment = parser.parseObject(from)
        if (attachment != null) {
            add(attachment)
        }
    }

    constructor(from: JSONArray) {
        fill(from)
    }

    /**
     * Reads the exact layout writeToParcel produces: an int count, then for each item a type
     * string followed by the parcelable.
     */
    constructor(parcel: Parcel) {
        val size = parcel.readInt()
        for (i in 0 until size) {
            // The tag picks the class whose loader readParcelable uses, so each branch must match
            // the tag that class's getType returns.
            val type = parcel.readString()
            if (Attachments.TYPE_PHOTO == type) {
                val photo = parcel.readParcelable<Photo>(Photo::class.java.getClassLoader())
                add(photo as VKAttachments.VKApiAttachment)
            } else if (Attachments.TYPE_VIDEO == type) {
                val video = parcel.readParcelable<Video>(Video::class.java.getClassLoader())
                add(video as VKAttachments.VKApiAttachment)
            } else if (Attachments.TYPE_AUDIO == type) {
                val audio = parcel.readParcelable<Audio>(Audio::class.java.getClassLoader())
                add(audio as VKAttachments.VKApiAttachment)
            } else if (Attachments.TYPE_DOC == type) {
                val doc = parcel.readParcelable<Doc>(Doc::class.java.getClassLoader())
                add(doc as VKAttachments.VKApiAttachment)
            } else if (Attachments.TYPE_POST == type) {
                val post = parcel.readParcelable<Post>(Post::class.java.getClassLoader())
                add(post as VKAttachments.VKApiAttachment)
            } else if (Attachments.TYPE_POSTED_PHOTO == type) {
                // Posted photos are the one kind taken straight from the SDK class rather than a
                // local model.
                val photo = parcel.readParcelable<VKApiPostedPhoto>(VKApiPostedPhoto::class.java.getClassLoader())
                add(photo as VKAttachments.VKApiAttachment)
            } else if (Attachments.TYPE_LINK == type) {
                val link = parcel.readParcelable<Link>(Link::class.java.getClassLoader())
                add(link as VKAttachments.VKApiAttachment)
            } else if (Attachments.TYPE_NOTE == type) {
                val note = parcel.readParcelable<Note>(Note::class.java.getClassLoader())
                add(note as VKAttachments.VKApiAttachment)
            } else if (Attachments.TYPE_POLL == type) {
                val poll = parcel.readParcelable<Poll>(Poll::class.java.getClassLoader())
                add(poll as VKAttachments.VKApiAttachment)
            } else if (Attachments.TYPE_WIKI_PAGE == type) {
                val page = parcel.readParcelable<WikiPage>(WikiPage::class.java.getClassLoader())
                add(page as VKAttachments.VKApiAttachment)
            } else if (Attachments.TYPE_ALBUM == type) {
                val album = parcel.readParcelable<Album>(Album::class.java.getClassLoader())
                add(album as VKAttachments.VKApiAttachment)
            } else if (Attachments.TYPE_STICKER == type) {
                val sticker = parcel.readParcelable<Sticker>(Sticker::class.java.getClassLoader())
                add(sticker as VKAttachments.VKApiAttachment)
            } else if (Attachments.TYPE_GIFT == type) {
                val gift = parcel.readParcelable<Gift>(Gift::class.java.getClassLoader())
                add(gift as VKAttachments.VKApiAttachment)
            } else if (Attachments.TYPE_WALL_REPLY == type) {
                val comment = parcel.readParcelable<CommentAttachment>(CommentAttachment::class.java.getClassLoader())
                add(comment as VKAttachments.VKApiAttachment)
            } else if (Attachments.TYPE_GRAFFITI == type) {
                val graffiti = parcel.readParcelable<Graffiti>(Graffiti::class.java.getClassLoader())
                add(graffiti as VKAttachments.VKApiAttachment)
            } else if (Attachments.TYPE_AUDIO_MESSAGE == type) {
                val audioMessage = parcel.readParcelable<AudioMessage>(AudioMessage::class.java.getClassLoader())
                add(audioMessage as VKAttachments.VKApiAttachment)
            } else if (Attachments.TYPE_MARKET == type) {
                val audioMessage = parcel.readParcelable<Product>(Product::class.java.getClassLoader())
                add(audioMessage as VKAttachments.VKApiAttachment)
            }
        }
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Kotlin runs property initializers before any secondary constructor body, so the parser is
     * ready when the JSON constructors call it. A branch returns an object built from the nested
     * JSON under its key; for "wall" and "page" that key differs from the model class name.
     */
    private val parser = VKList.Parser<VKAttachments.VKApiAttachment> { attachment ->
        val type = attachment.optString("type")
        if (Attachments.TYPE_PHOTO == type) {
            val photo = attachment.optJSONObject("photo")
            return@Parser Photo(photo)
        } else if (Attachments.TYPE_VIDEO == type) {
            val video = attachment.optJSONObject("video")
            return@Parser Video(video)
        } else if (Attachments.TYPE_AUDIO == type) {
            val audio = attachment.optJSONObject("audio")
            return@Parser Audio(audio)
        } else if (Attachments.TYPE_DOC == type) {
            val doc = attachment.optJSONObject("doc")
            return@Parser Doc(doc)
        } else if (Attachments.TYPE_POST == type) {
            val post = attachment.optJSONObject("wall")
            return@Parser Post(post)
        } else if (Attachments.TYPE_POSTED_PHOTO == type) {
            // Unlike the other branches, getJSONObject throws a JSONException when the
            // "posted_photo" key is absent.
            return@Parser VKApiPostedPhoto().parse(attachment.getJSONObject(TYPE_POSTED_PHOTO))
        } else if (Attachments.TYPE_LINK == type) {
            val link = attachment.optJSONObject("link")
            return@Parser Link(link)
        } else if (Attachments.TYPE_NOTE == type) {
            val note = attachment.optJSONObject("note")
            return@Parser Note(note)
        } else if (Attachments.TYPE_POLL == type) {
            val poll = attachment.optJSONObject("poll")
            return@Parser Poll(poll)
        } else if (Attachments.TYPE_WIKI_PAGE == type) {
            val page = attachment.optJSONObject("page")
            return@Parser WikiPage(page)
        } else if (Attachments.TYPE_ALBUM == type) {
            val album = attachment.optJSONObject("album")
            return@Parser Album(album)
        } else if (Attachments.TYPE_STICKER == type) {
            val sticker = attachment.optJSONObject("sticker")
            return@Parser Sticker(sticker)
        } else if (Attachments.TYPE_GIFT == type) {
            val gift = attachment.optJSONObject("gift")
            return@Parser Gift(gift)
        } else if (Attachments.TYPE_WALL_REPLY == type) {
            val comment = attachment.optJSONObject("wall_reply")
            return@Parser CommentAttachment(comment)
        } else if (Attachments.TYPE_GRAFFITI == type) {
            val graffiti = attachment.optJSONObject("graffiti")
            return@Parser Graffiti(graffiti)
        } else if (Attachments.TYPE_AUDIO_MESSAGE == type) {
            val graffiti = attachment.optJSONObject("audio_message")
            return@Parser AudioMessage(graffiti)
        } else if (Attachments.TYPE_MARKET == type) {
            val product = attachment.optJSONObject("market")
            return@Parser Product(product)
        }
        // Null tells fill and the JSONObject constructor to skip this element.
        null
    }

    /**
     * Appends to any items already present, keeping the array's order; for example, three elements
     * whose types are photo, unknown and doc add two items.
     */
    fun fill(from: JSONArray) {
        val N = from.length()
        for (i in 0 until N) {
            // optJSONObject returns null for an element that is not a JSON object.
            val attachment = parser.parseObject(from.optJSONObject(i))
            if (attachment != null) {
                add(attachment)
            }
        }
    }

    /**
     * Writes the count first so the Parcel constructor knows how many type and parcelable pairs to
     * read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(size)
        for (tmpAttachment in this) {
            dest.writeString(tmpAttachment.type)
            // Each parcelable is written with its class name, which readParcelable resolves with
            // the class loader chosen by the tag.
            dest.writeParcelable(tmpAttachment, 0)
        }
    }

    /**
     * Joins each item's own attachment string with commas, in list order; for example, two audio
     * messages from owner 5 with ids 7 and 8 and no access key give "doc5_7,doc5_8". An empty list
     * gives an empty string.
     */
    fun toAttachmentsString(): String {
        val strings = ArrayList<CharSequence>()
        for (attach in this) {
            strings.add(attach.toAttachmentString())
        }
        return strings.joinToString(",")
    }

    /**
     * These constants are both the values compared with the JSON "type" field and the tags written
     * into parcels.
     */
    companion object {

        @JvmField
        val TYPE_PHOTO = "photo"
        @JvmField
        val TYPE_VIDEO = "video"
        @JvmField
        val TYPE_AUDIO = "audio"
        @JvmField
        val TYPE_DOC = "doc"
        @JvmField
        val TYPE_POST = "wall"
        val TYPE_POSTED_PHOTO = "posted_photo"
        @JvmField
        val TYPE_LINK = "link"
        @JvmField
        val TYPE_NOTE = "note"
        @JvmField
        val TYPE_POLL = "poll"
        @JvmField
        val TYPE_WIKI_PAGE = "page"
        @JvmField
        val TYPE_ALBUM = "album"
        @JvmField
        val TYPE_STICKER = "sticker"
        @JvmField
        val TYPE_GIFT = "gift"
        @JvmField
        val TYPE_WALL_REPLY = "wall_reply"
        @JvmField
        val TYPE_GRAFFITI = "graffiti"
        @JvmField
        val TYPE_AUDIO_MESSAGE = "audio_message"
        @JvmField
        val TYPE_MARKET = "market"

        @JvmField
        var CREATOR: Parcelable.Creator<Attachments> = object : Parcelable.Creator<Attachments> {
            override fun createFromParcel(parcel: Parcel): Attachments {
                return Attachments(parcel)
            }

            // Fills every slot with an empty list instead of leaving nulls.
            override fun newArray(size: Int): Array<Attachments?> {
                val newArray = arrayOfNulls<Attachments>(size)
                for (i in 0 until size) {
                    newArray[i] = Attachments()
                }
                return newArray
            }
        }
    }
}
