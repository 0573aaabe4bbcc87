/*
 * Single-method receiver for a Uri; usable as a Kotlin lambda.
 */
package app.picker

import android.net.Uri

fun interface UriConsumer {

    fun onUri(uri: Uri)

}
