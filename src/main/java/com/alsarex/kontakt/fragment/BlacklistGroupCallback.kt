/*
 * Handles the result of unbanning a group. On success it removes the group's row through
 * BlacklistFragment and shows a toast; on failure it shows the error message or a generic one.
 * Both do nothing once the fragment has no context.
 */
package com.alsarex.kontakt.fragment

import android.view.View
import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class BlacklistGroupCallback (
    private val fragment: BlacklistFragment,
    private val group: Group,
    private val view: View
) : VKApiCallback<Boolean> {

    override fun fail(error: VKApiExecutionException) {
        fragment.context?.let {
            var message = error.message
            // Falls back to the generic string when the exception carries no message.
            if (message == null) {
                message = fragment.context?.getString(R.string.an_error_occurred)
            }
            Toast.makeText(it, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun success(result: Boolean) {
        fragment.context?.let {
            BlacklistFragment.onGroupUnblocked(fragment, group)
            Toast.makeText(it, view.context.getString(R.string.user_removed_from_blacklist), Toast.LENGTH_SHORT).show()
        }
    }
}
