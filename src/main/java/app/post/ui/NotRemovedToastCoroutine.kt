/*
 * Shows a short "not removed from bookmarks" toast, but only when an app context exists.
 */
package app.post.ui

import android.widget.Toast
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R

fun notRemovedToast() =
        App.context?.let { Toast.makeText(it, R.string.not_removed_from_bookmarks, Toast.LENGTH_SHORT).show() }
