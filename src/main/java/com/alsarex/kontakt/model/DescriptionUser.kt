package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * A User that also carries a caption string.
 */
class DescriptionUser : User {

    var descriptionCaption: String = ""

    constructor(descriptionCaption: String) : super() {
        this.descriptionCaption = descriptionCaption
    }

    constructor(parcel: Parcel) : super(parcel) {
        this.descriptionCaption = parcel.readString() ?: ""
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(descriptionCaption)
    }

    constructor(from: JSONObject, descriptionCaption: String) : super() {
        // Fills the inherited fields from JSON before setting the caption.
        super.parse(from)
        this.descriptionCaption = descriptionCaption
    }

    companion object {
        // Its own CREATOR, so that a parcel is read back by the constructor that reads the caption
        // (without it User.CREATOR is found and the caption stays unread in the parcel).
        @JvmField
        val CREATOR: Parcelable.Creator<DescriptionUser> = object : Parcelable.Creator<DescriptionUser> {
            override fun createFromParcel(parcel: Parcel): DescriptionUser {
                return DescriptionUser(parcel)
            }

            override fun newArray(size: Int): Array<DescriptionUser?> {
                return arrayOfNulls(size)
            }
        }
    }
}
