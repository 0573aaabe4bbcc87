/*
 * Holds one media store entry: its type, id, display name, date and content Uri, with a readable
 * string form.
 */
package app.mediastore

import android.net.Uri

data class MediaStoreItem(val type: Int, val id: Long,
                          val displayName: String,
                          val date: Int,
                          val contentUri: Uri) {

    override fun toString(): String =
        "MediaStoreImageVideo(type=$type, id=$id, displayName=$displayName, date=$date, contentUri=$contentUri)"

    companion object
}
