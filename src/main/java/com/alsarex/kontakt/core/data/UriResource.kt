/*
 * A Parcelable resource that exposes a display name and a Uri for its content.
 */
package com.alsarex.kontakt.core.data

import android.net.Uri
import android.os.Parcelable

interface UriResource : Parcelable {
    fun getName(): String
    fun toUri(): Uri
}
