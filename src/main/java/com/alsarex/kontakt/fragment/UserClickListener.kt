/*
 * Opens a member's profile through ThemeUtils.openUserProfile when that member's row is clicked.
 * Nothing happens when the fragment has no context, such as after it is detached.
 */
package com.alsarex.kontakt.fragment

import android.view.View
import app.settings.AboutChatFragment
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.navigation.ThemeUtils

internal class UserClickListener(
    private val user: User,
    private val fragment: AboutChatFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.context?.let {
            ThemeUtils.openUserProfile(it, user)
        }
    }
}
