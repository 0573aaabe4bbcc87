/*
 * Tells the user the outcome of a comment complaint with a toast, using the fragment reached
 * through the CommentMenuListener. No toast appears if the fragment has no context.
 */
package com.alsarex.kontakt.fragment

import android.widget.Toast
import com.alsarex.kontakt.R
import api.APIManager
import com.vk.api.sdk.exceptions.VKApiExecutionException

class ComplaintCallback(private val listener: CommentMenuListener) : APIManager.ActionCallback() {
    override fun onSuccess() {
        listener.fragment.context?.let { context ->
            Toast.makeText(context, listener.fragment.getString(R.string.complained),
                    Toast.LENGTH_SHORT).show()
        }
    }

    override fun onError(e: VKApiExecutionException?) {
        // The base error handling runs first. The toast then shows the exception text, or a
        // generic message when the exception is null.
        super.onError(e)
        listener.fragment.context?.let { context ->
            Toast.makeText(context, e?.toString() ?: context.getString(R.string.an_error_occurred),
                    Toast.LENGTH_SHORT).show()
        }
    }
}
