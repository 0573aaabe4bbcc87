package com.alsarex.kontakt.model

import android.os.Parcel
import org.json.JSONObject

/**
 * A Group that also carries a caption string.
 */
class DescriptionGroup : Group {

    var descriptionCaption: String = ""

    constructor(descriptionCaption: String) : super() {
        this.descriptionCaption = descriptionCaption
    }

    constructor(parcel: Parcel) : super(parcel) {
        this.descriptionCaption = parcel.readString() ?: ""
    }

    constructor(from: JSONObject, descriptionCaption: String) : super() {
        // Fills the inherited fields from JSON before setting the caption.
        super.parse(from)
        this.descriptionCaption = descriptionCaption
    }
}
