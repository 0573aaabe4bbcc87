package app.picker

import android.net.Uri

/**
 * Listener notified with the non-null Uri that was selected.
 */
interface UriSelectListener {

    fun onUriSelected(uri: Uri)

}
