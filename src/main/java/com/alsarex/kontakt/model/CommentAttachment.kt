/*
 * Wraps a Comment as an attachment of type wall_reply, together with the post and owner ids it
 * belongs to. The JSON constructor parses the whole object as a Comment and then reads the ids.
 * The Parcel path restores the same three values in the order writeToParcel writes them.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.VKAttachments
import org.json.JSONException
import org.json.JSONObject

class CommentAttachment : VKAttachments.VKApiAttachment {
    var comment: Comment? = null
    var postId: Int = 0
    var ownerId: Int = 0

    constructor() : super()

    override fun getId(): Int {
        // Falls back to 0 when no comment is held.
        return if (comment != null) comment!!.getId() else 0
    }

    override fun getType(): String {
        return "wall_reply"
    }

    override fun toAttachmentString(): CharSequence {
        return ""
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(this.comment, flags)
        dest.writeInt(postId)
        dest.writeInt(ownerId)
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(jsonObject: JSONObject) : super() {
        comment = Comment(jsonObject)
        // Each id is read only when its key exists, so a missing key leaves 0 here.
        // Comment.owner_id instead falls back to from_id.
        if (jsonObject.has("post_id"))
        postId = jsonObject.optInt("post_id")
        if (jsonObject.has("owner_id"))
        ownerId = jsonObject.optInt("owner_id")
    }

    constructor(parcel: Parcel) : super() {
        this.comment = parcel.readParcelable<Comment>(Comment::class.java.classLoader)
        this.postId = parcel.readInt()
        this.ownerId = parcel.readInt()
    }

    companion object {

        @JvmField
        var CREATOR: Parcelable.Creator<CommentAttachment> = object : Parcelable.Creator<CommentAttachment> {
            override fun createFromParcel(parcel: Parcel): CommentAttachment {
                return CommentAttachment(parcel)
            }

            override fun newArray(size: Int): Array<CommentAttachment?> {
                // Fills slots with empty instances instead of nulls.
                val attachments = arrayOfNulls<CommentAttachment>(size)
                for (i in 0 until size) {
                    attachments[i] = CommentAttachment()
                }
                return attachments
            }
        }
    }
}
