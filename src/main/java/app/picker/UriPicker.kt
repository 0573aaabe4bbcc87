/*
 * Picks a Uri, starting from the given one, and reports it to the listener.
 */
package app.picker

import android.content.Context
import android.net.Uri

interface UriPicker {

    fun pickUri(context: Context, uri: Uri, listener: OnUriPicked)

}
