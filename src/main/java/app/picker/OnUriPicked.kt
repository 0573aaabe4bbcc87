/*
 * Callback that receives a picked Uri; a lambda can stand in for it.
 */
package app.picker

import android.net.Uri

fun interface OnUriPicked {

    fun onPicked(uri: Uri)

}
