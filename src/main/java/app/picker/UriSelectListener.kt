/*
 * Listener told when a Uri is selected; can be a lambda.
 */
package app.picker

import android.net.Uri

fun interface UriSelectListener {

    fun onUriSelected(uri: Uri)

}
