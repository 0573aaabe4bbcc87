/*
 * Runs after a bookmark removal: shows a confirming toast when a context exists and redraws the
 * adapter. It then swaps menu items so adding to favourites is offered again.
 */
package app.post.ui

import android.widget.Toast
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R

fun PostFragment.removedFromBookmarks() {
    App.context?.let {
        Toast.makeText(it, R.string.removed_from_bookmarks, Toast.LENGTH_SHORT).show()
    }
    adapter?.apply { notifyDataSetChanged() }
    optionsMenu?.findItem(R.id.menu_add_to_favourite)?.isVisible = true
    optionsMenu?.findItem(R.id.menu_remove_from_favourite)?.isVisible = false
}
