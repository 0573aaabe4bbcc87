/*
 * Wraps an optional Post and parcels it as one nested parcelable, taking the post's id as its own.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel

class DeletedPost() : VKApiModel(), Identifiable {

    var post: Post? = null

    /**
     * Gives 0 when no post is set.
     */
    override fun getId(): Int = post?.id ?: 0

    constructor(post: Post) : this() {
        this.post = post
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(post, flags)
    }

    constructor(source: Parcel) : this() {
        post = source.readParcelable(Post::class.java.classLoader)
    }

    /**
     * Because the companion is named CREATOR, it becomes the class's static Creator field.
     */
    companion object CREATOR : Parcelable.Creator<DeletedPost> {

        override fun createFromParcel(source: Parcel): DeletedPost {
            return DeletedPost(source)
        }

        override fun newArray(size: Int): Array<DeletedPost?> {
            return arrayOfNulls(size)
        }
    }
}
