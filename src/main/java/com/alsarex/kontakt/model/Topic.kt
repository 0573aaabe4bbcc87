/*
 * Models a discussion topic built from JSON or a Parcel, with optional links to the owner objects
 * of its creator and last updater. The JSON constructor copies the keys that are present. The
 * three-argument constructor then resolves createdBy and updatedBy against user and group maps.
 * After either JSON or Parcel construction, createMentionMap derives mentionsMap from lastComment,
 * so mentions are rebuilt on restore instead of being stored in the parcel.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKApiOwner

import java.util.HashMap

import org.json.JSONObject

import app.res.MentionsParser

class Topic : VKApiModel, Identifiable {

    /**
     * Ids follow a sign rule: a positive id is looked up in profiles, and any other value is
     * negated and looked up in groups. For example, updatedBy = -42 resolves to groups[42]. An id
     * missing from its map leaves the owner null, and an id of 0 queries groups[0].
     */
    constructor(jsonObject: JSONObject, profiles: HashMap<Int, User>, groups: HashMap<Int, Group>) : this(jsonObject) {
        val createdById = createdBy
        createdByObject = if (createdById > 0) profiles[createdById] else groups[-createdById]
        val updatedById = updatedBy
        updatedByObject = if (updatedById > 0) profiles[updatedById] else groups[-updatedById]
    }

    /**
     * Does nothing when lastComment is empty, so mentionsMap keeps its previous value, which is
     * null for a fresh topic.
     */
    fun createMentionMap() {
        if (lastComment?.isNotEmpty() == true) {
            mentionsMap = MentionsParser.parseMentions(lastComment)
        }
    }

    /**
     * These two owners and mentionsMap are not written to the parcel. Only mentionsMap is rebuilt
     * after reading one.
     */
    var firstCommentOwner: VKApiOwner? = null
    var lastCommentOwner: VKApiOwner? = null
    var mentionsMap: Mentions? = null
    var title: String = ""
    var firstComment: String = ""
    var lastComment: String = ""
    var createdByObject: VKApiOwner? = null
    var updatedByObject: VKApiOwner? = null
    var topicId: Int = 0
    var created: Long = 0
    var createdBy = 0
    var updated: Long = 0
    var updatedBy = 0
    var isClosed: Boolean = false
    var isFixed: Boolean = false
    var comments: Int = 0
    var ownerId: Int = 0

    constructor()

    constructor(jsonObject: JSONObject) {
        if (jsonObject.has(FIELD_ID)) topicId = jsonObject.optInt(FIELD_ID)
        if (jsonObject.has("owner_id")) ownerId = jsonObject.optInt("owner_id")
        if (jsonObject.has(FIELD_TITLE)) title = jsonObject.optString(FIELD_TITLE)
        if (jsonObject.has(FIELD_CREATED)) created = jsonObject.optLong(FIELD_CREATED)
        if (jsonObject.has(FIELD_CREATED_BY)) createdBy = jsonObject.optInt(FIELD_CREATED_BY)
        if (jsonObject.has(FIELD_UPDATED)) updated = jsonObject.optLong(FIELD_UPDATED)
        if (jsonObject.has(FIELD_UPDATED_BY)) updatedBy = jsonObject.optInt(FIELD_UPDATED_BY)
        // These flags are true only for the integer 1. A 0 or any other number gives false, and a
        // missing key keeps the default false.
        if (jsonObject.has(FIELD_IS_CLOSED)) isClosed = jsonObject.optInt(FIELD_IS_CLOSED) == 1
        if (jsonObject.has(FIELD_IS_FIXED)) isFixed = jsonObject.optInt(FIELD_IS_FIXED) == 1
        if (jsonObject.has(FIELD_COMMENTS)) comments = jsonObject.optInt(FIELD_COMMENTS)
        if (jsonObject.has(FIELD_FIRST_COMMENT)) firstComment = jsonObject.optString(FIELD_FIRST_COMMENT)
        if (jsonObject.has(FIELD_LAST_COMMENT)) lastComment = jsonObject.optString(FIELD_LAST_COMMENT)
        // Must run last because it reads lastComment, which is set on the line above.
        createMentionMap()
    }

    override fun getId(): Int {
        return topicId
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The two owner objects come first, then the scalar fields, and booleans go as single bytes.
     * The Parcel constructor must read in this exact order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(createdByObject, flags)
        dest.writeParcelable(updatedByObject, flags)
        dest.writeInt(topicId)
        dest.writeString(title)
        dest.writeLong(created)
        dest.writeInt(createdBy)
        dest.writeLong(updated)
        dest.writeInt(updatedBy)
        dest.writeByte((if (isClosed) 1 else 0).toByte())
        dest.writeByte((if (isFixed) 1 else 0).toByte())
        dest.writeInt(comments)
        dest.writeString(firstComment)
        dest.writeString(lastComment)
        dest.writeInt(ownerId)
    }

    /**
     * VKApiOwner's class loader lets readParcelable find the owner class written earlier. Null
     * strings are replaced with empty ones so the non-null text fields stay valid.
     */
    constructor(parcel: Parcel) {
        createdByObject =
            parcel.readParcelable(VKApiOwner::class.java.classLoader)
        updatedByObject =
            parcel.readParcelable(VKApiOwner::class.java.classLoader)
        topicId = parcel.readInt()
        title = parcel.readString() ?: ""
        created = parcel.readLong()
        createdBy = parcel.readInt()
        updated = parcel.readLong()
        updatedBy = parcel.readInt()
        isClosed = parcel.readByte().toInt() != 0
        isFixed = parcel.readByte().toInt() != 0
        comments = parcel.readInt()
        firstComment = parcel.readString() ?: ""
        lastComment = parcel.readString() ?: ""
        ownerId = parcel.readInt()
        createMentionMap()
    }

    companion object {

        @JvmField
        var CREATOR: Parcelable.Creator<Topic> = object : Parcelable.Creator<Topic> {
            override fun createFromParcel(parcel: Parcel): Topic {
                return Topic(parcel)
            }

            override fun newArray(size: Int): Array<Topic?> {
                return arrayOfNulls(size)
            }
        }
        const val FIELD_TITLE = "title"
        const val FIELD_CREATED = "created"
        const val FIELD_CREATED_BY = "created_by"
        const val FIELD_UPDATED = "updated"
        const val FIELD_UPDATED_BY = "updated_by"
        const val FIELD_IS_CLOSED = "is_closed"
        const val FIELD_IS_FIXED = "is_fixed"
        const val FIELD_COMMENTS = "comments"
        const val FIELD_FIRST_COMMENT = "first_comment"
        const val FIELD_LAST_COMMENT = "last_comment"
        const val FIELD_ID = "id"
    }
}
