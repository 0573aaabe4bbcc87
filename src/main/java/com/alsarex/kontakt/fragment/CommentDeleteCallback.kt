/*
 * Handles the result of a comment-deletion API call. An error shows a toast. Success removes the
 * matching comment from the board fragment's CommentListAdapter.
 */
package com.alsarex.kontakt.fragment

import android.view.View
import android.widget.Toast
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommentListAdapter
import com.alsarex.kontakt.model.Comment
import com.vk.api.sdk.exceptions.VKApiExecutionException

class CommentDeleteCallback (private val fragment: BoardFragment, private val comment: Comment, private val view: View) : APIManager.ActionCallback() {

    override fun onError(error: VKApiExecutionException?) {
        super.onError(error)
        view.context?.let {
            // Shows the generic message when error is null.
            Toast.makeText(it, error?.toString() ?: it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSuccess() {
        val adapter = fragment.adapter as? CommentListAdapter
        if (adapter != null) {
            var pos = -1
            // Scans the whole list, so if ids repeat, pos ends at the last match.
            for (j in 0 until adapter.items.size) {
                val i = adapter.items[j]
                if (i is Comment && i.id == comment.id) {
                    pos = j
                }
            }
            // Stays -1 when no Comment matches, and then the list is unchanged.
            if (pos >= 0) {
                adapter.items.removeAt(pos)
                adapter.notifyItemRemoved(pos)
            }
        }
    }
}
