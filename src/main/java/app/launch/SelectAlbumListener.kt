/*
 * A single-method callback that receives the id of the chosen album.
 */
package app.launch

fun interface SelectAlbumListener {
    fun onAlbumSelected(albumId: Int)
}
