/*
 * Wraps an optional Video, parcels it as one nested parcelable, and uses the video's id as its
 * own.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel

class DeletedVideo() : VKApiModel(), Identifiable {

    var video: Video? = null

    /**
     * Gives 0 when no video is set.
     */
    override fun getId(): Int = video?.id ?: 0

    /**
     * The parameter is named post but holds the Video stored in video.
     */
    constructor(post: Video) : this() {
        this.video = post
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(video, flags)
    }

    /**
     * Reads back the single parcelable written by writeToParcel.
     */
    constructor(source: Parcel) : this() {
        video = source.readParcelable(Video::class.java.classLoader)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DeletedVideo> = object : Parcelable.Creator<DeletedVideo> {

            override fun createFromParcel(source: Parcel): DeletedVideo {
                return DeletedVideo(source)
            }

            override fun newArray(size: Int): Array<DeletedVideo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
