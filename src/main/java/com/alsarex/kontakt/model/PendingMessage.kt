/*
 * Holds one outgoing message that is waiting to be sent, together with its attachments, local
 * photo and document files, and its send status. A Parcel round trip uses the Parcel constructor
 * and writeToParcel, which must read and write fields in the same order. After the generic
 * attachment list is loaded, parseAttachments sorts it into typed lists. The collage getters then
 * expose those typed lists. The companion also supplies Gson serializers for list fields.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKAttachments
import com.vk.sdk.api.model.VKList
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.io.File
import java.lang.reflect.Type
import ui.callback.CollageSource

/**
 * A pending message acts as a collage source: the collage getters read the typed lists that
 * parseAttachments fills.
 */
class PendingMessage : VKApiModel, Identifiable, CollageSource {
    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<PendingMessage> = object : Parcelable.Creator<PendingMessage> {
            override fun createFromParcel(source: Parcel): PendingMessage = PendingMessage(source)
            // Slots are filled with fresh empty instances rather than nulls, so every array
            // element is non-null.
            override fun newArray(size: Int): Array<PendingMessage> = Array(size) { PendingMessage() }
        }

        // Serializers that write lists as JSON arrays and empty lists as null.
        fun getGsonSerializers(): List<Pair<Class<*>, Any>> {
            val serializers = mutableListOf<Pair<Class<*>, Any>>()
            serializers.add(Pair(VKList::class.java, object : JsonSerializer<VKList<*>> {
                // An empty or null VKList yields null instead of an empty array; a list of two
                // photos yields an array of two elements, each serialized through the context.
                override fun serialize(src: VKList<*>?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? = if (src == null || src.isEmpty()) null else JsonArray().apply { src.forEach { add(context.serialize(it)) } }
            }))
            serializers.add(Pair(List::class.java, object : JsonSerializer<List<*>> {
                override fun serialize(src: List<*>?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? = if (src == null || src.isEmpty()) null else JsonArray().apply { src.forEach { add(context.serialize(it)) } }
            }))
            return serializers
        }
    }

    var vkAttachments = Attachments()
    var photos = VKList<Photo>()
    var videos = VKList<Video>()
    var audios = VKList<Audio>()
    var docs = VKList<Doc>()
    var gifs = VKList<Doc>()
    var notes = VKList<Note>()
    var polls = VKList<Poll>()
    var albums = VKList<Album>()
    var stickers = VKList<Sticker>()
    var posts = VKList<Post>()
    var comments = VKList<CommentAttachment>()
    var gifts = VKList<Gift>()
    var audioMsgs = VKList<Doc>()
    var graffities = VKList<Doc>()
    var links = VKList<Link>()

    constructor() : super()

    constructor(parcel: Parcel) : super() {
        storageId = parcel.readInt()
        message = parcel.readParcelable(Message::class.java.classLoader)
        isSending = parcel.readByte() != 0.toByte()
        isFailedSending = parcel.readByte() != 0.toByte()
        isNeedToUpdateAfterUploads = parcel.readByte() != 0.toByte()
        // A null read keeps the default empty Attachments, so vkAttachments never becomes null
        // here.
        vkAttachments = parcel.readParcelable<Attachments>(VKList::class.java.classLoader) ?: vkAttachments
        links = parcel.readParcelable<VKList<Link>>(VKList::class.java.classLoader) ?: links
        val photosCount = parcel.readInt()
        // The count is read first, then that many File objects are read as Serializable values; a
        // count of 2 means two readSerializable calls.
        photosFiles = ArrayList<File>(photosCount).apply { for (i in 0 until photosCount) { add(parcel.readSerializable() as File) } }
        val docsCount = parcel.readInt()
        docsFiles = ArrayList<File>(docsCount).apply { for (i in 0 until docsCount) { add(parcel.readSerializable() as File) } }
        parseAttachments()
    }

    constructor(message: Message) : super() {
        this.message = message
    }

    /**
     * Also serves as the Identifiable id through getId.
     */
    var storageId: Int = 0
    override fun getId(): Int = storageId

    var photosFiles: List<File> = ArrayList()
    var docsFiles: List<File> = ArrayList()

    var message: Message? = null
    var isFailedSending: Boolean = false
    var isSending: Boolean = false
    var isNeedToUpdateAfterUploads = false

    /**
     * Returns true if any of these exist: links, local photo or document files, message
     * attachments, or forwarded messages. A null message, or one with only text and no files,
     * returns false.
     */
    fun isMatchParent(): Boolean = !links.isEmpty() || !this.photosFiles.isEmpty() || !this.docsFiles.isEmpty() || (message?.attachments?.size ?: 0) > 0 || (message?.fwdMessages?.size ?: 0) > 0

    /**
     * Rebuilds the typed lists from vkAttachments. Each run clears the lists first, so calling it
     * twice does not duplicate entries. Links are neither cleared nor filled here, because they
     * are parceled separately.
     */
    fun parseAttachments() {
        photos.clear()
        videos.clear()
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

        vkAttachments.forEach {
            when (it) {
                is Photo -> photos.add(it)
                is Video -> videos.add(it)
                is Audio -> audios.add(it)
                is Note -> notes.add(it)
                is Album -> albums.add(it)
                is Poll -> polls.add(it)
                is Doc -> {
                    // The checks run in order, so a gif Doc that also has audio_msg goes only to
                    // gifs; a Doc with neither flag set lands in docs.
                    when {
                        it.isGif() -> gifs.add(it)
                        it.audio_msg != null -> audioMsgs.add(it)
                        it.graffiti != null -> graffities.add(it)
                        else -> docs.add(it)
                    }
                }
                is Sticker -> stickers.add(it)
                is Post -> posts.add(it)
                is Gift -> gifts.add(it)
                is CommentAttachment -> if (it.comment != null) comments.add(it)
            }
        }
    }

    override fun describeContents(): Int = 0

    /**
     * Write order must match the Parcel constructor field for field. The typed lists and collage
     * are not written, so a restored instance starts with an empty collage.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(storageId)
        dest.writeParcelable(message, flags)
        dest.writeByte((if (isSending) 1 else 0).toByte())
        dest.writeByte((if (isFailedSending) 1 else 0).toByte())
        dest.writeByte((if (isNeedToUpdateAfterUploads) 1 else 0).toByte())
        dest.writeParcelable(vkAttachments, flags)
        dest.writeParcelable(links, flags)
        // Each file list is written with a size prefix first, which the reader uses as its loop
        // count.
        dest.writeInt(photosFiles.size)
        photosFiles.forEach { dest.writeSerializable(it) }
        dest.writeInt(docsFiles.size)
        docsFiles.forEach { dest.writeSerializable(it) }
    }

    override fun getCollagePhotos(): VKList<Photo> = photos

    override fun getCollageVideos(): VKList<Video> = videos

    override fun getCollageGifs(): VKList<Doc> = gifs

    var collage = ArrayList<Pair<VKAttachments.VKApiAttachment, Post.KLayoutSize>>()

    override fun getCollageObject(): ArrayList<Pair<VKAttachments.VKApiAttachment, Post.KLayoutSize>> = collage
}
