/*
 * Handles the result of unbanning a user. Success removes the user's row through BlacklistFragment
 * and shows a toast, and failure shows the exception's text. Both are skipped when the fragment
 * has no context, so the list then stays unchanged.
 */
package com.alsarex.kontakt.fragment

import android.view.View
import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.User
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class BlacklistUserCallback (
    private val fragment: BlacklistFragment,
    private val user: User,
    private val view: View
) : VKApiCallback<Boolean> {

    override fun fail(error: VKApiExecutionException) {
        fragment.context?.let {
            // Shows error.toString(), not only the message as the group callback does.
            Toast.makeText(it, error.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    override fun success(result: Boolean) {
        fragment.context?.let {
            BlacklistFragment.onUserUnblocked(fragment, user)
            Toast.makeText(it, view.context.getString(R.string.user_removed_from_blacklist), Toast.LENGTH_SHORT).show()
        }
    }
}
